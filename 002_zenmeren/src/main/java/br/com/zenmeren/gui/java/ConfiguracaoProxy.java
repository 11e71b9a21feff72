/*
 * Modal dialog for editing the proxy settings held by a Tela. Construction builds an
 * absolute-positioned form, seeds it from Tela when Tela's proxy flag is on, and shows it,
 * blocking until it closes. The Proxy? checkbox, through CallsEventAdapter, toggles the fields and
 * fills defaults; OK writes the values to JVM system properties and back into Tela, then disposes
 * the dialog.
 */
package br.com.zenmeren.gui.java;

import br.com.zenmeren.util.swing.CampoTexto;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

public class ConfiguracaoProxy extends JDialog
{
	private static final long serialVersionUID = -6702652011388644265L;
	private JPanel jPanelTabela = new JPanel();
	private JButton jButtonCancelar;
	private JButton jButtonOk;
	private JPanel pnlParametros = new JPanel();
	private TitledBorder bordaParametros;
	private JCheckBox chProxy = new JCheckBox();
	private JLabel lbPort = new JLabel();
	private JLabel lbHost = new JLabel();
	private JLabel lbType = new JLabel();
	private CampoTexto txtPort = new CampoTexto();
	private CampoTexto txtHost = new CampoTexto();
	private CampoTexto txtType = new CampoTexto();
	private Tela tela;
	
	public ConfiguracaoProxy( Tela tela )
	{		
		// The dialog is modal and exec ends with setVisible(true), so this constructor returns
		// only after the dialog is disposed or hidden.
		super( tela, true );
		this.setTitle( "Configuração Proxy" );
		this.tela = tela;
		this.exec();
	}
	
	public void exec()
	{	   

		this.getContentPane().setLayout(new BorderLayout());
		this.setSize( 200, 100 );

		// Null layout: every child is placed by its setBounds rectangle, so the sizes and
		// positions below are absolute pixels.
		jPanelTabela.setLayout( null );

		this.bordaParametros = new TitledBorder(
				BorderFactory.createEtchedBorder(
				Color.white, new Color(134, 134, 134)),
				"Parâmetros" );

		pnlParametros.setBorder( this.bordaParametros );
		pnlParametros.setLayout( null );
		pnlParametros.setBounds( new Rectangle( 2, 5, 438, 225 ) );



		chProxy.setText( "Proxy?");
		chProxy.setBounds( new Rectangle( 55, 35, 300, 23 ) );
		pnlParametros.add( chProxy );


 		lbHost.setRequestFocusEnabled( true );
		lbHost.setHorizontalAlignment( SwingUtilities.RIGHT );
		lbHost.setText( "Host:" );	
		lbHost.setBounds( new Rectangle( 1, 70, 82, 23 ) );
		
		
		txtHost.setBounds( new Rectangle( 86, 70, 250, 23 ) );
		txtHost.setEnabled( true );
		// Fields start read-only and empty; they become editable only when the checkbox is
		// selected.
		txtHost.setEditable( false );
		
		pnlParametros.add( lbHost, null );
		pnlParametros.add( txtHost, null );	
		
		lbPort.setRequestFocusEnabled( true );
		lbPort.setHorizontalAlignment( SwingUtilities.RIGHT );
		lbPort.setText( "Port:" );
		lbPort.setBounds( new Rectangle( 1, 95, 82, 23 ) );
		
		
		txtPort.setBounds( new Rectangle( 86, 95, 250, 23 ) );
		txtPort.setEnabled( true );
		txtPort.setEditable( false );
		txtPort.setMaxLength( 50);
		
		pnlParametros.add( lbPort, null );
		pnlParametros.add( txtPort, null );	
		
		lbType.setRequestFocusEnabled( true );
		lbType.setHorizontalAlignment( SwingUtilities.RIGHT );
		lbType.setText( "Type:" );	
		lbType.setBounds( new Rectangle( 1, 120, 82, 23 ) );
		
		
		txtType.setBounds( new Rectangle( 86, 120, 250, 23 ) );
		txtType.setEnabled( true );
		txtType.setEditable( false );
		txtType.setMaxLength( 50 );
		
		pnlParametros.add( lbType, null );
		pnlParametros.add( txtType, null );		

		// When Tela already has the proxy on, the checkbox is pre-checked and the handler is
		// called directly with a null event, which it ignores, to enable and fill the fields.
		if( tela.getChProxy())
		{
			chProxy.setSelected( tela.getChProxy() );
			this.habilitarProxyActionPerformed( null );
				
		}

		//Botão OK
		Tela.class.getResource("imagens/btnEnviar.png");
		jButtonOk = new JButton("OK", new ImageIcon("imagens/btnEmitir.gif"));
		jButtonOk.setMnemonic('E');
		jButtonOk.setToolTipText("Clique aqui para confirmar");
		// The OK button's text is its action command, which CallsEventAdapter routes to
		// setParametrosProxyActionPerformed.
		jButtonOk.addActionListener( new CallsEventAdapter( this ) );
		jButtonOk.setBounds(new Rectangle(300, 190, 400, 25));

		//Botão Cancelar
		Tela.class.getResource("imagens/btnFechar.png");
		jButtonCancelar = new JButton( "Cancelar", new ImageIcon("imagens/btnFechar.png"));
		jButtonCancelar.setMnemonic('F');
		jButtonCancelar.setToolTipText("Clique aqui para cancelar");
		jButtonCancelar.addActionListener( new CallsEventAdapter( this ) );
		jButtonCancelar.setBounds(new Rectangle(300, 190, 400, 25));
		pnlParametros.add( jButtonOk);
		
		jPanelTabela.add( pnlParametros );

		CallsEventAdapter callsEventAdapter = new CallsEventAdapter( this );

		// The checkbox's command is its text "Proxy?", routed to habilitarProxyActionPerformed on
		// each toggle.
		chProxy.addActionListener( callsEventAdapter );

		Container configProxy = getContentPane();
		configProxy.add(jPanelTabela, "Center");

		// Applied after setBounds: width becomes 130 and height 25, while the x and y set earlier
		// are kept.
		AFormulario.redimensionarBotao( jButtonOk, 130 );
		AFormulario.redimensionarBotao( jButtonCancelar, 130 );

		this.pack();
		// The final 450x255 size is set after pack and before centering, since centralizarTela
		// reads getSize().
		this.setSize( new Dimension( 450, 255 ) );
		this.centralizarTela();
		this.setVisible( true );
	}
	
	/**
	 * Checked: enables the three fields and fills each from Tela, falling back to localhost, 5865
	 * and 4 when Tela's value is the empty string. Unchecked: disables them and clears their text.
	 */
	void habilitarProxyActionPerformed( ActionEvent ae )
	{
		if( chProxy.isSelected() )
		{							
			txtHost.setEnabled( true );		
			txtHost.setEditable( true );
			txtHost.setFocusable( true );
			
			if( tela.getTxtHost().equals( "" ) )
				txtHost.setText("localhost");
			else txtHost.setText( tela.getTxtHost() );
			
			txtPort.setEnabled( true );
			txtPort.setEditable( true );
			txtPort.setFocusable( true );
			
			if( tela.getTxtPort().equals("") )
				txtPort.setText("5865");
			else txtPort.setText(tela.getTxtPort());
			
			txtType.setEnabled( true );
			txtType.setEditable( true );
			txtType.setFocusable( true );
		
			if( tela.getTxtType().equals("") )
				txtType.setText("4");
			else txtType.setText(tela.getTxtType());
			
		}
		else
		{
			txtHost.setEnabled( false );		
			txtHost.setEditable( false );
			txtHost.setFocusable( false );
			txtHost.setText("");
			
			txtPort.setEnabled( false );
			txtPort.setEditable( false );
			txtPort.setFocusable( false );
			txtPort.setText("");
			
			txtType.setEnabled( false );
			txtType.setEditable( false );
			txtType.setFocusable( false );
			txtType.setText("");
			
		}
	}
		
	/**
	 * Writes the four values as JVM-wide system properties, visible to any code in the process
	 * that reads them; when unchecked, host, port and type are written as empty strings.
	 */
	void setParametrosProxyActionPerformed( ActionEvent ae )
	{
    	System.setProperty( "http.proxySet"	,  chProxy.isSelected() + "" );
    	System.setProperty( "http.proxyHost", txtHost.getText() );
    	System.setProperty( "http.proxyPort", txtPort.getText() );
    	System.setProperty( "http.proxyType", txtType.getText() );
    	
    	// Stored back into Tela so the next dialog opened from it starts with these values.
    	tela.setChProxy(chProxy.isSelected());
    	tela.setTxtHost(txtHost.getText());
    	tela.setTxtPort(txtPort.getText());
    	tela.setTxtType(txtType.getText());
		
    	// Closing the modal dialog lets the constructor's setVisible call return.
    	this.dispose();
	}
	
	/**
	 * Clamps the size to the screen, then centers; e.g. 450x255 on a 1920x1080 screen gives
	 * location (735, 412), integer division dropping the half pixel.
	 */
	protected void centralizarTela()
	{
		Dimension screenSize =
			Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = this.getSize();

		if (frameSize.height > screenSize.height)
		{
			frameSize.height = screenSize.height;
		}
		if (frameSize.width > screenSize.width)
		{
			frameSize.width = screenSize.width;
		}

		this.setLocation(
			(screenSize.width - frameSize.width) / 2, 
			(screenSize.height - frameSize.height) / 2
		);
		// The window's close button only hides the dialog, which also ends the modal wait without
		// writing any settings.
		this.setDefaultCloseOperation( HIDE_ON_CLOSE );
	}
}
