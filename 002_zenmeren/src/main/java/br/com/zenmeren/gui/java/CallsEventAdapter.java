/*
 * Dispatches action events by their command string, compared case-insensitively, to handler
 * methods on either a Tela or a ConfiguracaoProxy.
 */
package br.com.zenmeren.gui.java;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class CallsEventAdapter implements ActionListener
{
	/**
	 * Only the field matching the constructor used is set, so each instance must receive only
	 * commands handled by that target.
	 */
	private Tela tela;
	private ConfiguracaoProxy configProxy;
	private String nomeBotao;
	
	public CallsEventAdapter( Tela tela )
	{
		this.tela = tela;
	}
	public CallsEventAdapter(  ConfiguracaoProxy configProxy)
	{
		this.configProxy = configProxy;
	}

	public void actionPerformed(ActionEvent e)
	{
		nomeBotao = e.getActionCommand();
		
		// Any command not matched below, whatever its source, goes to tela.enviarActionPerformed.
		if (nomeBotao.equalsIgnoreCase("Fechar"))
			tela.sairActionPerformed( e );
		else if (nomeBotao.equalsIgnoreCase("Localizar"))
		    tela.localizarActionPerformed( e );
		else if (nomeBotao.equalsIgnoreCase("bgpRadioButtons"))
		    tela.bgpRadioButtonsActionPerformed( e );
		else if (nomeBotao.equalsIgnoreCase("Assinar o Lote NF-e?"))
		    tela.bgpCheckboxButtonsActionPerformed( e );
		else if (nomeBotao.equalsIgnoreCase("Proxy")) 
		    tela.configurarProxyActionPerformed( e );
		else if (nomeBotao.equalsIgnoreCase("Proxy?"))
			configProxy.habilitarProxyActionPerformed( e );
		else if (nomeBotao.equalsIgnoreCase("OK"))
			configProxy.setParametrosProxyActionPerformed( e );
		else
		    tela.enviarActionPerformed( e );			    
	}
}
