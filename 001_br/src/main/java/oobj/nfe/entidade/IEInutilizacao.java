/*
 * Interface whose getters supply the inputs of a number-range voiding request (environment, state,
 * year, CNPJ, model, series, first and last number, justification), and whose setters receive the
 * returned XML, receipt date, protocol number and application version.
 */
package oobj.nfe.entidade;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.util.Date;

public interface IEInutilizacao {
	
	public TIPO_AMBIENTE getAmbiente();
	
	public br.com.zenmeren.util.UF getUf();
	
	public String getAno();
	
	public UCpfCnpj getCnpj();
	
	public String getModelo();
	
	public Integer getSerie();
	
	public Long getNumrInicial();
	
	public Long getNumrFinal();
	
	public String getJustificativa();
	
	public void setXmlInutilizacaoString(String xmlRetorno);
	
	public void setDataRecebimento(Date dataHoraRecbto);
	
	public void setNProt(Long nProt);
	
	public void setVersaoAplicativoSefaz(String versao);

}
