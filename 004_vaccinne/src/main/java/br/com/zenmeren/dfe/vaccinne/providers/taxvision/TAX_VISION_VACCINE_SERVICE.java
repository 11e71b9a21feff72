/*
 * Pairs each service constant with a lowercase key string, read through getNome, such as
 * "proc-nfe".
 */
package br.com.zenmeren.dfe.vaccinne.providers.taxvision;

public enum TAX_VISION_VACCINE_SERVICE {

	NFE("nfe"),
	PROC_NFE("proc-nfe");
	
	private String nome;
	
	private TAX_VISION_VACCINE_SERVICE(String nome){
		this.nome = nome;
	}

	public String getNome(){
		return nome;
	}
}
