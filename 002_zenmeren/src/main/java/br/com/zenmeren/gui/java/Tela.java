/*
 * A Swing window that sends NF-e requests. The user picks a header XML, a body XML and a keystore,
 * chooses a state (UF), an environment and one of six operations, and can have the body signed
 * before sending. exec lays out fixed-position panels and fills fields from the "client" config,
 * then shows the window. Some state is shared across methods: strCaminhoInicial is both the last
 * path chosen and the text shown in the path panes, servico is set by setRadioButtons and read
 * when sending, and sXMLCabec holds the header contents read at selection time. A send goes
 * through validarDados, a fresh NFEClient, optional signing (gerarAssinaturaXML), nfeClient.send
 * and salvarArquivoRetorno, then a message shows the saved reply.
 */
package br.com.zenmeren.gui.java;

import br.com.zenmeren.dfe.client.IServicoDFe;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.AssinaturaXML;
import br.com.zenmeren.util.FiltraArquivo;
import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;
import br.com.zenmeren.util.constantes.ConstantesCliente;
import br.com.zenmeren.util.swing.CampoTextArea;
import br.com.zenmeren.util.swing.CampoTexto;
import br.com.zenmeren.util.xml.DOMUtil;
import br.com.zenmeren.ws.nfe.client.NFEClient;
import br.com.zenmeren.ws.nfe.client.ambiente.AmbienteConfig;
import br.com.zenmeren.ws.nfe.client.ambiente.AmbienteFactory;
import br.com.zenmeren.ws.nfe.client.ambiente.NFE1_10AmbienteConfig.SERVICOS;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class Tela extends AFormulario {
    
	private static final long serialVersionUID = -6702652011388644265L;

    /**
     * Used only for trace-level logging of pane and validation errors and error-level logging of
     * failed sends.
     */
    private static final Logger log = Logger.getLogger(Tela.class);

    /**
     * The proxy dialog opened from the Proxy button; configurarProxyActionPerformed replaces it
     * only when it is null or no longer visible.
     */
    private ConfiguracaoProxy configuracaoProxy;

    private JPanel jPanelRodape = new JPanel();
    private JPanel jPanelTabela = new JPanel();
    private JButton jButtonSair;
    private JButton jButtonEnviar;
    private JButton jButtonLocalizar;
    private JButton jButtonProxy;
    private JButton jButtonLocalizarKeyStore;
    private JButton jButtonLocalizarCabecalho;
    private JRadioButton rdEmitir = new JRadioButton();
    private JRadioButton rdConsultar = new JRadioButton();
    private JRadioButton rdConsSit = new JRadioButton();
    private JRadioButton rdCancelar = new JRadioButton();
    private JRadioButton rdInutilizar = new JRadioButton();
    private JRadioButton rdStatus = new JRadioButton();
    private ButtonGroup bgpRadioButtons = new ButtonGroup();
    private JPanel pnlURLEndPoint = new JPanel();
    private TitledBorder bordaURLEndPoint;
    private JPanel pnlFile = new JPanel();
    private TitledBorder bordaFile;
    private JPanel pnlFileCabecalho = new JPanel(); 
    private TitledBorder bordaFileCabecalho;
    private JPanel pnlAssinatura = new JPanel();
    private TitledBorder bordaAssinatura;
    private JPanel pnlOpcoes = new JPanel();
    private TitledBorder bordaOpcoes;
    /**
     * Never shown; it serves only as the owner passed to the file chooser's showOpenDialog.
     */
    private JFrame parent = new JFrame();
    private JTextPane jTextImport = new JTextPane();
    private JTextPane jTextImportCabecalho = new JTextPane();
    private CampoTextArea ctaArquivos = new CampoTextArea();
    private JScrollPane jscroll = new JScrollPane(ctaArquivos);
    private JCheckBox chAssinar = new JCheckBox();
    private JLabel lblURLEndPoint = new JLabel() ;
    private JLabel lblKeyStore = new JLabel();
    private JLabel lblKeyStoreType = new JLabel();
    private JLabel lblKeyStorePass = new JLabel();
    private JLabel lblKeyAlias = new JLabel();
    private JTextPane jTextKeyStore = new JTextPane();
    private CampoTexto txtURLEndPoint = new CampoTexto();
    private CampoTexto txtKeyStoreType = new CampoTexto();
    private JPasswordField txtKeyStorePass = new JPasswordField(8);
    private CampoTexto txtKeyAlias= new CampoTexto();
    /**
     * Body XML file, set from config or the Localizar button; it stays null until then, and
     * validarDados checks the pane text before touching it.
     */
    private File           arquivo;
	private File arquivoCabecalho;
    /**
     * Output of gerarAssinaturaXML; enviar sends it instead of arquivo when signing is ticked.
     */
    private File           arquivoAssinado;
    /**
     * Full keystore path as chosen or loaded; passed to AssinaturaXML.
     */
    private String caminhoKeyStore;
    /**
     * Shared by all three Localizar buttons. It is the chooser's start location and the value
     * setTextPane displays, so it must be set before setTextPane is called. Starts as the client
     * XML directory.
     */
    private String strCaminhoInicial = ConstantesCliente.DIRETORIO_XML_NFE_CLIENTE;
    /**
     * Body document parsed by gerarDocumento; AssinaturaXML signs this instance and it is then
     * written to arquivoAssinado.
     */
    private Document doc = null;
    /**
     * Operation chosen by the radio buttons; stays null until setRadioButtons runs, which exec
     * triggers before the window is shown.
     */
    private IServicoDFe  servico = null;
    private File arqResposta = null;
	/**
	 * Rebuilt on every send from the UF and environment selected at that moment.
	 */
	private NFEClient nfeClient;
	/**
	 * Header XML text; null until a header file is chosen or found through the arq-cabec property.
	 */
	private String sXMLCabec;

	/**
	 * Proxy state held for the accessors at the end of the class; chProxy may be set from the
	 * proxy-enabled property, and host, port and type start empty.
	 */
	private boolean chProxy = false;
	private String txtHost = "";
	private String txtPort = "";
	private String txtType = "";
    
    /**
     * May be null; every read in exec is guarded, and each missing key leaves that field at its
     * built-in default.
     */
    private Config config = ConfigPool.getConfig("client", true);
    
    /**
     * Property keys read in exec; the header and XML paths are taken only if the file exists,
     * while the keystore path, password, type, host and proxy flag are used as given.
     */
    private static final String KEY_INIT_HOST = "host";
    private static final String KEY_INIT_ARQ_CABEC = "arq-cabec";
    private static final String KEY_INIT_ARQ_XML = "arq-xml";
    private static final String KEY_INIT_KEYSTORE = "keystore";
    private static final String KEY_INIT_KEYSTORE_PASSWD = "keystore-passwd";
    private static final String KEY_INIT_KEYSTORE_TYPE = "keystore-type";
    private static final String KEY_INIT_PROXY_ENABLED = "proxy-enabled";
    
    private JComboBox cmbUF;
    private JComboBox cmbAmbiente;
    
    /**
     * Also the values compared in enviarActionPerformed: only the exact AMBIENTE_PRODUCAO text
     * maps to TIPO_AMBIENTE.PRODUCAO, and anything else maps to HOMOLOGACAO.
     */
    private static final String AMBIENTE_PRODUCAO = "Produção";
    private static final String AMBIENTE_HOMOLOGACAO = "Homologação";
    
    /**
     * The title is passed to AFormulario and exec then builds and shows the whole window, so
     * constructing a Tela displays it.
     */
    public Tela() {
        super("SEFAZ/GO - NF-e Cliente");
        exec();
    }

    public static void main(String[] args) {
        new Tela();
    }

	/**
	 * Builds the window in order: each panel and its fields, prefilled from config; then the radio
	 * group and listeners; then a bgpRadioButtonsActionPerformed(null) call so servico and the
	 * Enviar label match the selected radio; finally button resizing, centring and setVisible.
	 * Settings that must be in place when the window appears belong before setVisible.
	 */
	@Override
	public void exec() {
        getContentPane().setLayout(new BorderLayout());
        setSize(650, 670);

        // Null layout: every child below is placed by setBounds, so positions assume the 650x670
        // size set above.
        jPanelTabela.setLayout(null);
        jPanelRodape.setLayout(new FlowLayout(FlowLayout.RIGHT));

        bordaURLEndPoint = new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(134, 134, 134)),
                "WEB Service");

        pnlURLEndPoint.setBorder(bordaURLEndPoint); 
        pnlURLEndPoint.setLayout(null);
        pnlURLEndPoint.setBounds(new Rectangle(5, 2, 635, 50));
        
        lblURLEndPoint.setRequestFocusEnabled(true);
        lblURLEndPoint.setHorizontalAlignment(SwingConstants.RIGHT);
        lblURLEndPoint.setText("URL:");
        lblURLEndPoint.setBounds(new Rectangle(1, 20, 82, 23));

        txtURLEndPoint.setBounds(new Rectangle(86, 20, 500, 23));
        txtURLEndPoint.setEnabled(true);
        txtURLEndPoint.setEditable(true);
        txtURLEndPoint.setText("https://nfe.sefaz.go.gov.br/nfe/services/");
        // The host property, when present, replaces the default URL text.
        if (config != null) {
        	String value = config.getProperty(KEY_INIT_HOST);
        	if (value != null) {
        		txtURLEndPoint.setText(value);
        	}
        }
        
        JLabel lblUF = new JLabel("UF:");
        lblUF.setHorizontalAlignment(SwingConstants.RIGHT);
        lblUF.setText("UF:");
        lblUF.setBounds(new Rectangle(1, 20, 82, 23));
        
        JLabel lblAmbiente = new JLabel();
        lblAmbiente.setHorizontalAlignment(SwingConstants.RIGHT);
        lblAmbiente.setText("Ambiente:");
        lblAmbiente.setBounds(new Rectangle(200, 20, 82, 23));
        
        cmbUF = new JComboBox<>(new String[]{"AC","AL","AM","AP","BA","CE","DF","ES","GO","MA","MG","MS","MT","PA","PB","PE","PI","PR","RJ","RN","RO","RR","RS","SC","SE","SP","TO"});
        // Index 8 of the list above is "GO" (AC=0, AL=1, … ES=7, GO=8), so Goiás is preselected.
        cmbUF.setSelectedIndex(8);
        cmbUF.setBounds(new Rectangle(86, 20, 40, 23));
        
        // JComboBox selects its first item by default, so Homologação is the initial environment.
        cmbAmbiente = new JComboBox<>(new String[]{AMBIENTE_HOMOLOGACAO, AMBIENTE_PRODUCAO});
        cmbAmbiente.setBounds(new Rectangle(286, 20, 120, 23));
        
        pnlURLEndPoint.add(lblUF);
        pnlURLEndPoint.add(cmbUF);
        pnlURLEndPoint.add(lblAmbiente);
        pnlURLEndPoint.add(cmbAmbiente);

        jTextImportCabecalho.setToolTipText("Clique no botão \"Localizar\" para adicionar um arquivo.");
        jTextImportCabecalho.setBackground(UIManager.getColor("tela"));
        jTextImportCabecalho.setFont(new java.awt.Font("Dialog", 0, 12));
        jTextImportCabecalho.setDisabledTextColor(Color.black);
        jTextImportCabecalho.setMargin(new Insets(10, 10, 30, 5));
        jTextImportCabecalho.setSelectedTextColor(Color.lightGray);
        jTextImportCabecalho.setBounds(new Rectangle(9, 20, 480, 25));
        jTextImportCabecalho.setEditable(false);
        jTextImportCabecalho.setFocusable(false);
        jTextImportCabecalho.setEnabled(false);
        // A configured header path is accepted only if the file exists. The contents are read into
        // sXMLCabec right away, and strCaminhoInicial moves to that path so the chooser opens
        // beside it.
        if (config != null) {
        	String value = config.getProperty(KEY_INIT_ARQ_CABEC);
        	if (value != null) {
        		File f = new File(value);
        		if (f.exists()){
        			jTextImportCabecalho.setEnabled(true);
        			strCaminhoInicial = value;
        			jTextImportCabecalho.setText(strCaminhoInicial);
        			setTextPane(jTextImportCabecalho);
        			arquivoCabecalho = f;
        			
        			sXMLCabec = Arquivo.getConteudos(arquivoCabecalho);
        		} else {
        			System.out.println("Propriedade invalida: " + KEY_INIT_ARQ_CABEC + "=" + value);
        		}
        	}
        }
        
		Tela.class.getResource("imagens/btnProcurar.png");
        jButtonLocalizarCabecalho = new JButton("Localizar",new ImageIcon("imagens/btnProcurar.png"));         
        jButtonLocalizarCabecalho.setBounds(new Rectangle(495,20,161,27));
        jButtonLocalizarCabecalho.setToolTipText("Clique aqui para localizar o xml de cabeçalho");
        jButtonLocalizarCabecalho.setMnemonic(KeyEvent.VK_L);
        jButtonLocalizarCabecalho.addActionListener(new CallsEventAdapter(this));
        
        bordaFileCabecalho = new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(134, 134, 134)),
        	"Cabeçalho");
        pnlFileCabecalho.setBorder(bordaFileCabecalho); 
        pnlFileCabecalho.setLayout(null);
        pnlFileCabecalho.setBounds(new Rectangle(5, 50, 635, 55));
        pnlFileCabecalho.add(jTextImportCabecalho); 
        pnlFileCabecalho.add(jButtonLocalizarCabecalho); 
        
        jTextImport.setToolTipText("Clique no botão \"Localizar\" para adicionar um arquivo.");
        jTextImport.setBackground(UIManager.getColor("tela"));
        jTextImport.setFont(new java.awt.Font("Dialog", 0, 12));
        jTextImport.setDisabledTextColor(Color.black);
        jTextImport.setMargin(new Insets(10, 10, 30, 5));
        jTextImport.setSelectedTextColor(Color.lightGray);
        jTextImport.setBounds(new Rectangle(9, 20, 480, 25));
        jTextImport.setEnabled(false);
        jTextImport.setEditable(false);
        jTextImport.setFocusable(false);
        // Runs after the header prefill, so when both properties are valid strCaminhoInicial ends
        // up as the XML path. The file's text is also loaded into the content area.
        if (config != null) {
        	String value = config.getProperty(KEY_INIT_ARQ_XML);
        	if (value != null) {
        		File f = new File(value);
        		if (f.exists()){
        			jTextImport.setEnabled(true);
        			strCaminhoInicial = value;
        			jTextImport.setText(strCaminhoInicial);
        			setTextPane(jTextImport);
        			arquivo = f;
        			
        			setCampoTextoArea(strCaminhoInicial);
        		} else {
        			System.out.println("Propriedade invalida: " + KEY_INIT_ARQ_XML + "=" + value);
        		}
        	}
        }
        
		Tela.class.getResource("imagens/btnProcurar.png");
        // ImageIcon(String) reads this file relative to the process's working directory, not from
        // the classpath.
        jButtonLocalizar = new JButton("Localizar",new ImageIcon("imagens/btnProcurar.png"));         
        jButtonLocalizar.setBounds(new Rectangle(495,20,161,27));
        jButtonLocalizar.setToolTipText("Clique aqui para localizar o xml");
        jButtonLocalizar.setMnemonic(KeyEvent.VK_L);
        jButtonLocalizar.addActionListener(new CallsEventAdapter(this));
        
        bordaFile = new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(134, 134, 134)),
                "Arquivo XML");
        pnlFile.setBorder(bordaFile); 
        pnlFile.setLayout(null);
        pnlFile.setBounds(new Rectangle(5, 103, 635, 55));
        pnlFile.add(jTextImport); 
        pnlFile.add(jButtonLocalizar); 
        
        pnlFile.add(jscroll); 
        
        ctaArquivos.setAutoscrolls(true);
        ctaArquivos.setDragEnabled(true);
        ctaArquivos.setLineWrap(true);
        // These bounds are relative to jscroll's viewport; the visible size is set by
        // jscroll.setBounds further down.
        ctaArquivos.setBounds(new Rectangle(5, 215, 435, 100));
        ctaArquivos.setMargin(new Insets(5, 195, 430, 150));
        ctaArquivos.setEditable(false);
        ctaArquivos.setEnabled(true);
        ctaArquivos.setVisible(true);
        ctaArquivos.setAlignmentX(5.0f);
        ctaArquivos.setAlignmentY(195.0f);
        ctaArquivos.setColumns(40);
        ctaArquivos.setRows(5);
        ctaArquivos.setBackground(UIManager.getColor("menu"));
        ctaArquivos.setBorder(BorderFactory.createEmptyBorder());
        // The area is still empty here, so the caret goes to position 0.
        ctaArquivos.setCaretPosition(ctaArquivos.getText().length());
        
        jscroll.setVerticalScrollBarPolicy(
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        jscroll.setHorizontalScrollBarPolicy(
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        jscroll.setAutoscrolls(true);
        jscroll.setBounds(new Rectangle(5, 156, 635, 100));
        jscroll.setEnabled(true);
        jscroll.setVisible(true);
        jscroll.setAlignmentX(5.0f);
        jscroll.setAlignmentY(195.0f);
        jscroll.setBackground(UIManager.getColor("menu"));
        jscroll.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white,
                new Color(134, 134, 134)), "Conteúdo do Arquivo..."));
        
        bordaAssinatura = new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(134, 134, 134)),
                "Assinatura XML");
        pnlAssinatura.setBorder(bordaAssinatura);         
        pnlAssinatura.setLayout(null);
        pnlAssinatura.setBounds(new Rectangle(5, 256, 635, 175));
        
		Tela.class.getResource("imagens/btnProcurar.png");
        jButtonLocalizarKeyStore = new JButton("Localizar",new ImageIcon("imagens/btnProcurar.png"));         
        jButtonLocalizarKeyStore.setBounds(new Rectangle(495, 19, 100, 27));
        jButtonLocalizarKeyStore.setToolTipText("Clique aqui para localizar o \"key store\"");
        jButtonLocalizarKeyStore.setMnemonic(KeyEvent.VK_K);
        jButtonLocalizarKeyStore.addActionListener(new CallsEventAdapter(this));
        jButtonLocalizarKeyStore.setEnabled(true);
        pnlAssinatura.add(jButtonLocalizarKeyStore);

        lblKeyStore.setRequestFocusEnabled(true);
        lblKeyStore.setHorizontalAlignment(SwingConstants.RIGHT);
        lblKeyStore.setText("Key Store:");
        lblKeyStore.setBounds(new Rectangle(1, 20, 82, 23));
        
        TitledBorder bordaKeyStore = new TitledBorder(BorderFactory.createEtchedBorder(
                java.awt.Color.LIGHT_GRAY,
                UIManager.getColor("menu")));
        jTextKeyStore.setBorder(bordaKeyStore); 
        jTextKeyStore.setEnabled(true);
        jTextKeyStore.setToolTipText("Clique no botão \"Localizar\" para adicionar um arquivo.");
        jTextKeyStore.setBackground(UIManager.getColor("menu"));
        jTextKeyStore.setFont(new java.awt.Font("Dialog", 0, 12));
        jTextKeyStore.setDisabledTextColor(UIManager.getColor("menu"));
        jTextKeyStore.setEditable(false);
        jTextKeyStore.setFocusable(false);
        jTextKeyStore.setMargin(new Insets(0, 0, 400, 23));
        jTextKeyStore.setSelectedTextColor(UIManager.getColor("menu"));
        jTextKeyStore.setBounds(new Rectangle(86, 20, 400, 23));
        // Unlike the header and XML paths, the keystore path is taken from config without checking
        // that the file exists.
        if (config != null) {
        	String value = config.getProperty(KEY_INIT_KEYSTORE);
        	if (value != null) {
        		jTextKeyStore.setText(value);
        		caminhoKeyStore = value;
        	}
        }
        
        pnlAssinatura.add(lblKeyStore, null);
        pnlAssinatura.add(jTextKeyStore, null);

        lblKeyStorePass.setRequestFocusEnabled(true);
        lblKeyStorePass.setHorizontalAlignment(SwingConstants.RIGHT);
        lblKeyStorePass.setText("Senha:");
        lblKeyStorePass.setBounds(new Rectangle(1, 45, 82, 23));
        txtKeyStorePass.setBounds(new Rectangle(86, 45, 200, 23));
        txtKeyStorePass.setEnabled(true);
        txtKeyStorePass.setEditable(true);
        // When set, this property fills the password field, so validarDados passes without the
        // user typing a password.
        if (config != null) {
        	String value = config.getProperty(KEY_INIT_KEYSTORE_PASSWD);
        	if (value != null) {
        		txtKeyStorePass.setText(value);
        	}
        }
        pnlAssinatura.add(lblKeyStorePass, null);
        pnlAssinatura.add(txtKeyStorePass, null);
        
        lblKeyStoreType.setRequestFocusEnabled(true);
        lblKeyStoreType.setHorizontalAlignment(SwingConstants.RIGHT);
        lblKeyStoreType.setText("Tipo:");
        lblKeyStoreType.setBounds(new Rectangle(1, 70, 82, 23));
        txtKeyStoreType.setBounds(new Rectangle(86, 70, 200, 23));
        txtKeyStoreType.setEnabled(true);
        txtKeyStoreType.setEditable(true);
        txtKeyStoreType.setMaxLength(50);
        if (config != null) {
        	String value = config.getProperty(KEY_INIT_KEYSTORE_TYPE);
        	if (value != null) {
        		txtKeyStoreType.setText(value);
        	}
        }
        
        pnlAssinatura.add(lblKeyStoreType, null);
        pnlAssinatura.add(txtKeyStoreType, null);
        
        chAssinar.setText("Assinar o Lote NF-e?");
        chAssinar.setBounds(new Rectangle(55, 105, 300, 23));
        pnlAssinatura.add(chAssinar);
        
        lblKeyAlias.setRequestFocusEnabled(true);
        lblKeyAlias.setHorizontalAlignment(SwingConstants.RIGHT);
        lblKeyAlias.setText("Alias:");
        lblKeyAlias.setBounds(new Rectangle(1, 135, 82, 23));
        txtKeyAlias.setBounds(new Rectangle(86, 135, 200, 23));
        txtKeyAlias.setEnabled(true);
        // The alias starts read-only and empty; bgpCheckboxButtonsActionPerformed enables it only
        // while chAssinar is ticked.
        txtKeyAlias.setEditable(false);
        txtKeyAlias.setMaxLength(50);
        pnlAssinatura.add(lblKeyAlias, null);
        pnlAssinatura.add(txtKeyAlias, null);

        bordaOpcoes = new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(134, 134, 134)),
                "Operações");
        pnlOpcoes.setBorder(bordaOpcoes);         
        pnlOpcoes.setLayout(null);
        pnlOpcoes.setBounds(new Rectangle(5, 431, 635, 175));
        
        // rdEmitir and rdCancelar are both marked selected here; ButtonGroup.add keeps the first
        // selected button it receives and deselects later ones.
        rdEmitir.setSelected(true);
        rdEmitir.setText("Autorização de Uso da NF-e");
        rdEmitir.setBounds(new Rectangle(20, 20, 300, 23));
        pnlOpcoes.add(rdEmitir);
        
        rdConsultar.setSelected(false);
        rdConsultar.setText("Consulta do Processamento do Lote da NF-e");
        rdConsultar.setBounds(new Rectangle(20, 45, 300, 23));
        pnlOpcoes.add(rdConsultar);
        
        rdConsSit.setSelected(false);
        rdConsSit.setText("Consulta da Situação Atual da NF-e");
        rdConsSit.setBounds(new Rectangle(20, 70, 300, 23));
        pnlOpcoes.add(rdConsSit);
        
        rdCancelar.setSelected(true);
        rdCancelar.setText("Cancelamento da NF-e");
        rdCancelar.setBounds(new Rectangle(20, 95, 300, 23));
        pnlOpcoes.add(rdCancelar);
        
        rdInutilizar.setSelected(false);
        rdInutilizar.setText("Inutilização de faixas de NF-e's");
        rdInutilizar.setBounds(new Rectangle(20, 120, 300, 23));
        pnlOpcoes.add(rdInutilizar);
        
        rdStatus.setSelected(false);
        rdStatus.setText("Consulta de Status do Serviço");
        rdStatus.setBounds(new Rectangle(20, 145, 300, 23)); 
        pnlOpcoes.add(rdStatus);
        
		Tela.class.getResource("imagens/btnReiniciar.png");		        
        jButtonProxy = new JButton("Proxy",new ImageIcon("imagens/btnReiniciar.png"));
        jButtonProxy.setMnemonic(KeyEvent.VK_P);
        jButtonProxy.setToolTipText("Clique aqui para configurar o proxy");
        jButtonProxy.addActionListener(new CallsEventAdapter(this));
        if (config != null) {
        	String value = config.getProperty(KEY_INIT_PROXY_ENABLED);
        	if (value != null) {
        		// Boolean.valueOf yields true only for "true" in any letter case; any other text
        		// turns the proxy flag off.
        		chProxy = Boolean.valueOf(value);
        	}
        }
        
		Tela.class.getResource("imagens/btnEnviar.png");		        
        jButtonEnviar = new JButton("Enviar",new ImageIcon("imagens/btnEmitir.gif"));
        jButtonEnviar.setMnemonic(KeyEvent.VK_E);
        jButtonEnviar.setToolTipText("Clique aqui para enviar");
        jButtonEnviar.addActionListener(new CallsEventAdapter(this));
        
		Tela.class.getResource("imagens/btnFechar.png");		        
        jButtonSair = new JButton("Fechar",new ImageIcon("imagens/btnFechar.png"));
        jButtonSair.setMnemonic(KeyEvent.VK_F);
        jButtonSair.setToolTipText("Clique aqui para fechar");
        jButtonSair.addActionListener(new CallsEventAdapter(this));
        
        jPanelRodape.add(jButtonProxy,null);
        jPanelRodape.add(jButtonEnviar, null);
        jPanelRodape.add(jButtonSair, null);
        
        jPanelTabela.add(pnlURLEndPoint, null);
        jPanelTabela.add(pnlFileCabecalho, null);
        jPanelTabela.add(pnlFile, null);
        // A Swing component has a single parent, so this add moves jscroll out of pnlFile. Its
        // bounds are relative to jPanelTabela: it spans y 156–256, between pnlFile (103+55=158)
        // and pnlAssinatura (starting at 256).
        jPanelTabela.add(jscroll, null);
        jPanelTabela.add(pnlAssinatura, null);        
        jPanelTabela.add(pnlOpcoes, null);        
        
        // rdEmitir is added first and is selected, so the group keeps it. rdCancelar, also marked
        // selected, is deselected when added, which makes Autorização de Uso the starting
        // operation.
        bgpRadioButtons.add(rdEmitir);
        bgpRadioButtons.add(rdConsultar);
        bgpRadioButtons.add(rdConsSit);
        bgpRadioButtons.add(rdCancelar);
        bgpRadioButtons.add(rdInutilizar);
        bgpRadioButtons.add(rdStatus);
        
        // All six radios carry the same action command and share the single adapter instance
        // created below.
        rdEmitir.setActionCommand("bgpRadioButtons");
        rdConsultar.setActionCommand("bgpRadioButtons");
        rdConsSit.setActionCommand("bgpRadioButtons");
        rdCancelar.setActionCommand("bgpRadioButtons");
        rdInutilizar.setActionCommand("bgpRadioButtons");
        rdStatus.setActionCommand("bgpRadioButtons");
        
        CallsEventAdapter callsEventAdapter = new CallsEventAdapter(this);
        
        rdEmitir.addActionListener(callsEventAdapter);
        rdConsultar.addActionListener(callsEventAdapter);
        rdConsSit.addActionListener(callsEventAdapter);
        rdCancelar.addActionListener(callsEventAdapter);
        rdInutilizar.addActionListener(callsEventAdapter);
        rdStatus.addActionListener(callsEventAdapter);
        
        chAssinar.addActionListener(callsEventAdapter);
        
        Container tela = getContentPane();
        tela.add(jPanelTabela, BorderLayout.CENTER);
        tela.add(jPanelRodape, BorderLayout.SOUTH);
        // Without this call servico would stay null and the Enviar button would keep its generic
        // text until the user clicked a radio.
        bgpRadioButtonsActionPerformed(null);
        
        // Widths are applied after setRadioButtons has set the Enviar label, and setRadioButtons
        // resizes Enviar again on every change.
        AFormulario.redimensionarBotao(jButtonLocalizar, 130);
        AFormulario.redimensionarBotao(jButtonLocalizarKeyStore, 130);
        AFormulario.redimensionarBotao(jButtonLocalizarCabecalho, 130);
        AFormulario.redimensionarBotao(jButtonProxy, 161);
        AFormulario.redimensionarBotao(jButtonEnviar, 161);
        AFormulario.redimensionarBotao(jButtonSair, 100);
        
        jButtonLocalizar.requestFocus(true);
        centralizarTela();
        setVisible(true);
    }

    /**
     * Shows strCaminhoInicial, not a parameter. Paths under 100 characters are set as plain text.
     * A longer path is appended to the pane's document as its first 100 characters in "regular"
     * plus a bold "..."; for example, a 130-character path shows characters 0–99 followed by
     * "...". The append is why localizarActionPerformed clears the pane first.
     */
    private void setTextPane(JTextPane jTextPane) {
        if (StringUtils.isNotEmpty(strCaminhoInicial)) {
            if (strCaminhoInicial.length() < 100) {
               jTextPane.setEditable(false);
               jTextPane.setText(strCaminhoInicial);
               jTextPane.setBackground(UIManager.getColor("menu"));
               jTextPane.setDisabledTextColor(Color.BLACK);
            } else {
                String[] initString = { strCaminhoInicial.substring(0, 100),
                                        "..."};
                String[] initStyles = { "regular",
                                        "bold"};
                jTextPane.setEditable(false);
                jTextPane.setBackground(UIManager.getColor("menu"));
                jTextPane.setDisabledTextColor(Color.BLACK);
                StyledDocument doc = jTextPane.getStyledDocument();
                addStylesToDocument(doc);
                try {
                    for (int i = 0; i < initString.length; i++) {
                        doc.insertString(doc.getLength(), initString[i],
                                         doc.getStyle(initStyles[i]));
                    }
                } catch (BadLocationException ble) {
                    log.trace("Erro ao inserir String no documento", ble);
                }
            }
        }
    }

    /**
     * Registers the two named styles setTextPane uses: "regular" derives from the default style,
     * and "bold" derives from "regular" and adds bold at size 16.
     */
    protected void addStylesToDocument(StyledDocument doc) {
        // Inicializa a fonte default
        Style def = StyleContext.getDefaultStyleContext().getStyle(
            StyleContext.DEFAULT_STYLE);

        Style regular = doc.addStyle("regular", def);
        StyleConstants.setFontFamily(def, "SansSerif");

        Style s = doc.addStyle("bold", regular);
        StyleConstants.setBold(s, true);
        StyleConstants.setFontSize(s, 16);
    }

    /**
     * A single handler for the header, XML and keystore Localizar buttons; the event source
     * decides which field is updated. The filter offers xml, nfe and jks files. JFileChooser opens
     * in strCaminhoInicial's parent folder when that path is a file. Cancelling or closing the
     * dialog changes nothing.
     */
    void localizarActionPerformed(ActionEvent ae) {
        String[] extensoes = { "xml", "nfe", "jks" };
        FiltraArquivo filtArq = new FiltraArquivo(extensoes, "Arquivos");

        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Abrir");
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.addChoosableFileFilter(filtArq);
        chooser.setCurrentDirectory(new File(strCaminhoInicial));

        int option = chooser.showOpenDialog(parent);

        if (option == JFileChooser.APPROVE_OPTION) {
            // If the chosen file does not pass the extension filter, the previous path is kept, so
            // the field is refilled with the old path rather than the rejected one. A keystore is
            // taken whatever its extension.
            strCaminhoInicial = (chooser.getSelectedFile() != null)
                                    && (filtArq.accept(chooser.getSelectedFile())
                                        || ae.getSource().equals(jButtonLocalizarKeyStore))
                                    ? chooser.getSelectedFile()
                                             .getAbsolutePath() : strCaminhoInicial;
            // The header is read immediately, so enviar uses the header contents as they were at
            // selection time.
            if (ae.getSource().equals(jButtonLocalizarCabecalho)){
                jTextImportCabecalho.setText("");
                setTextPane(jTextImportCabecalho);
                arquivoCabecalho = new File(strCaminhoInicial);
                
                sXMLCabec = Arquivo.getConteudos(arquivoCabecalho);
            } else if (ae.getSource().equals(jButtonLocalizar)) {
                jTextImport.setText("");
                setTextPane(jTextImport);
                arquivo = new File(strCaminhoInicial);
                
                setCampoTextoArea(strCaminhoInicial);
            } else {
                // The full keystore path is kept apart from the displayed text, which may be
                // shortened.
                jTextKeyStore.setText("");
                setTextPane(jTextKeyStore);
                caminhoKeyStore = strCaminhoInicial;
            }
        }

    }

    /**
     * Does nothing when the path is missing or a directory. Otherwise all tabs are removed and a
     * tab is added after every newline, indenting each line after the first: "<a>\n<b/>" becomes
     * "<a>\n\t<b/>". The title uses the text after the last backslash, or the last slash if there
     * is none. With neither, index is -1 and the whole path is used. For example,
     * "C:\xml\lote.xml" gives "lote.xml".
     */
    private void setCampoTextoArea(String caminhoArquivo) {
        File f = new File(caminhoArquivo);
        if (f.isFile()) {
            String conteudo = Arquivo.getConteudos(f);
            conteudo = conteudo.replaceAll("\t", "");
            
            ctaArquivos.setText(conteudo.replaceAll("\n", "\n\t"));
            ctaArquivos.setCaretPosition(0);

            int index = caminhoArquivo.lastIndexOf("\\") == -1
                            ? caminhoArquivo.lastIndexOf("/")
                            : caminhoArquivo.lastIndexOf("\\");
            String strNomeArquivo = caminhoArquivo.substring(index + 1,
                                                             caminhoArquivo.length());
            jscroll.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white,
                    new Color(134, 134, 134)), "Conteúdo do Arquivo " + strNomeArquivo));
        }
    }

    /**
     * Ends the JVM at once; nothing is saved or confirmed.
     */
    void sairActionPerformed(ActionEvent ae) {
        System.exit(0);
    }

    /**
     * Returns the message for the first failing rule, or null when everything passes. The order
     * is: header, body XML, keystore path, password, type, and the alias only when signing. The
     * keystore fields are required even when not signing. Any exception, such as a null file
     * behind non-empty text, becomes a generic error message.
     */
    private String validarDados() {
        try {
            if (jTextImportCabecalho.getText().equals("")) {
                return "É necessário informar o xml de cabeçalho.";
            } else if (!arquivoCabecalho.exists()) {
                return "Arquivo de cabeçalho localizado não existe.";
            } else if (!arquivoCabecalho.isFile()) {
                return "Arquivo de cabeçalho inválido.";
            } else if (jTextImport.getText().equals("")) {
                return "É necessário informar o arquivo xml.";
            } else if (!arquivo.exists()) {
                return "Arquivo xml localizado não existe.";
            } else if (!arquivo.isFile()) {
                return "Arquivo xml inválido.";
            } else if (jTextKeyStore.getText().equals("")) {
                return "É necessário informar o arquivo key store.";
            } else if (String.valueOf(txtKeyStorePass.getPassword()).equals("")) {
                return "É necessário informar a senha do arquivo key store.";
            } else if (txtKeyStoreType.getText().equals("")) {
                return "É necessário informar o tipo do arquivo.";
            } else if (chAssinar.isSelected()
                                && txtKeyAlias.getText()
                                               .equals("")) {
                return "É necessario informar o alias.";
            } else {
                return null;
            }
        } catch (Exception ex) {
            log.trace(ex);
            return "Erro ao validar o arquivo.";
        }
    }

    /**
     * Parses arquivo into doc, replacing any earlier document; a parse failure propagates to
     * enviarActionPerformed's handler.
     */
    private void gerarDocumento() throws Exception {
        try {
            this.doc = DOMUtil.parse(this.arquivo);
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Called once validation passes. After that the password and keystore chooser stay locked for
     * the rest of the window's life, since no shown code re-enables them. Type and alias stay
     * editable.
     */
    private void bloquearKeyStore() {
        txtKeyStorePass.setBackground(UIManager.getColor("menu"));
        txtKeyStorePass.setEditable(false);
        txtKeyStorePass.setFocusable(false);

        jButtonLocalizarKeyStore.setEnabled(false);
        jButtonLocalizarKeyStore.setVisible(false);
    }

	/**
	 * Runs on every Enviar press, before validation, so the Proxy button is disabled even if the
	 * data turns out to be invalid.
	 */
	private void bloquearProxy() {
		jButtonProxy.setEnabled(false);
	}

    /**
     * Disables the proxy button, validates, locks the keystore, builds a client for the chosen UF
     * and environment, then sends. A validation message appears as info rather than an error. On
     * success the message for servico is followed by the reply file path and its contents read as
     * UTF-8. Any exception is logged and shown, with its message when it has one.
     */
    void enviarActionPerformed(ActionEvent ae) {
    	this.bloquearProxy();
    	
        String result = validarDados();
        if (result == null) {
            try {
                bloquearKeyStore();

                String strAmbiente = cmbAmbiente.getSelectedItem().toString();
        		
                AmbienteConfig ambiente = AmbienteFactory.getAmbiente(
                		cmbUF.getSelectedItem().toString(),
                		strAmbiente.equals(AMBIENTE_PRODUCAO) ? TIPO_AMBIENTE.PRODUCAO : TIPO_AMBIENTE.HOMOLOGACAO
                		);
        		nfeClient = NFEClient.newInstance(ambiente);
        		
                enviar();
                String msg = "";
                if (arqResposta == null) {
                    mensagemErro("Não foi possível efetuar a operação.");
                } else {
                    if (SERVICOS.RECEPCAO == servico) {
                        msg = "Lote enviado com sucesso.";
                    } else if ((SERVICOS.RET_RECEPCAO == servico)
                            || (SERVICOS.CONSULTA_NF == servico)) {
                        msg = "Consulta realizada com sucesso.";
                    } else if (SERVICOS.INUTILIZACAO == servico) {
                        msg = "Pedido de inutilização processado com sucesso.";
                    } else if (SERVICOS.CANCELAMENTO == servico) {
                        msg = "Cancelamento realizado com sucesso.";
                    } else if (SERVICOS.STATUS_SERVICO == servico) {
                        msg = "Consulta de status do serviço realizada com sucesso.";
                    }
					msg += "\n\nProtocolo de resposta gravado na pasta: "+arqResposta.getAbsolutePath()+"\n\n"+Arquivo.getConteudos(arqResposta,"UTF-8");
                    mensagemInfo(msg);
                }
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                mensagemErro("Não foi possível completar a operação."
                        + (ex.getMessage() == null
                                        ? ""
                                        : "\nErro: " + ex.getMessage()));
            }
        } else {
            mensagemInfo(result);
        }
    }


    /**
     * The event is not used, which is why exec can call this with null.
     */
    public void bgpRadioButtonsActionPerformed(ActionEvent ae) {
        setRadioButtons();
    }
    
    /**
     * Ticking the box enables the alias and fills it with the placeholder "aliasexemplo".
     * Unticking disables and clears it, which also lifts validarDados's alias requirement. Both
     * branches rebuild the border from txtKeyStoreType's border.
     */
    public void bgpCheckboxButtonsActionPerformed(ActionEvent ae) {
        if (chAssinar.isSelected()) {
            txtKeyAlias.setBorder(new TitledBorder(txtKeyStoreType.getBorder()));
            txtKeyAlias.setEnabled(true);
            txtKeyAlias.setEditable(true);
            txtKeyAlias.setFocusable(true);
            txtKeyAlias.setText("aliasexemplo");
        } else {
            txtKeyAlias.setBorder(new TitledBorder(txtKeyStoreType.getBorder()));
            txtKeyAlias.setEnabled(false);
            txtKeyAlias.setEditable(false);
            txtKeyAlias.setFocusable(false);
            txtKeyAlias.setText("");
        }
    }

    /**
     * Maps the selected radio to servico and relabels Enviar with a matching text, mnemonic and
     * tooltip. The group allows one selection at most; if none matches, servico and the label keep
     * their previous values. The button is resized afterwards because label widths differ.
     */
    private void setRadioButtons() {
        if (rdEmitir.isSelected()) {
            servico = SERVICOS.RECEPCAO;
            jButtonEnviar.setText("Autorizar Uso");
            jButtonEnviar.setMnemonic(KeyEvent.VK_A);
            jButtonEnviar.setToolTipText("Clique aqui para requerer autorização de uso");
        } else if (rdConsultar.isSelected()) {
            servico = SERVICOS.RET_RECEPCAO;
            jButtonEnviar.setText("Consultar Lote");
            jButtonEnviar.setMnemonic(KeyEvent.VK_C);
            jButtonEnviar.setToolTipText("Clique aqui para consultar o processamento do lote");
        } else if (rdConsSit.isSelected()) {
            servico = SERVICOS.CONSULTA_NF;
            jButtonEnviar.setText("Consultar Situa__o");
            jButtonEnviar.setMnemonic(KeyEvent.VK_S);
            jButtonEnviar.setToolTipText("Clique aqui para consultar a situação da nota");
        } else if (rdCancelar.isSelected()) {
            servico = SERVICOS.CANCELAMENTO;
            jButtonEnviar.setText("Cancelar");
            jButtonEnviar.setMnemonic(KeyEvent.VK_E);
            jButtonEnviar.setToolTipText("Clique aqui para requerer cancelamento da nota");
        } else if (rdInutilizar.isSelected()) {
            servico = SERVICOS.INUTILIZACAO;
            jButtonEnviar.setText("Inutilizar");
            jButtonEnviar.setMnemonic(KeyEvent.VK_I);
            jButtonEnviar.setToolTipText("Clique aqui para requerer a inutilização de faixas de numeração de notas");
        } else if (rdStatus.isSelected()) {
            servico = SERVICOS.STATUS_SERVICO;
            jButtonEnviar.setText("Consultar Status");
            jButtonEnviar.setMnemonic(KeyEvent.VK_N);
            jButtonEnviar.setToolTipText("Clique aqui para consultar o status atual do serviço de envio de notas");
        }
        AFormulario.redimensionarBotao(jButtonEnviar, 161);
    }
    
    /**
     * Parses the body again, signs it in place with the keystore fields, and writes the result.
     * Each operation passes its own root and signed element names to assinar. With rdStatus
     * selected no assinar call is made, so the document is written back unchanged. The output name
     * prefixes "Assinado" to the input name, so "lote.xml" becomes "Assinadolote.xml" in the
     * client XML directory.
     */
    private void gerarAssinaturaXML() throws Exception {
        this.gerarDocumento();
        
        // The keystore path is the full path kept when it was chosen or loaded, not the possibly
        // shortened text shown in the pane.
        AssinaturaXML assinaturaXML = new AssinaturaXML(this.doc, caminhoKeyStore, txtKeyStoreType.getText(), txtKeyAlias.getText(), String.valueOf(txtKeyStorePass.getPassword()));
        
        if (rdEmitir.isSelected()) {
        	assinaturaXML.assinar("NFe", "infNFe", true);
        } else if (rdConsultar.isSelected()) {
        	assinaturaXML.assinar("consReciNFe", "nRec", false);
        } else if (rdConsSit.isSelected()) {
        	assinaturaXML.assinar("consSitNFe", "chNFe", false);
        } else if (rdCancelar.isSelected()) {
           	assinaturaXML.assinar("cancNFe", "infCanc", true);
        } else if (rdInutilizar.isSelected()) {
           	assinaturaXML.assinar("inutNFe", "infInut", true);
        }

        String nomeArqAssinado = ConstantesCliente.DIRETORIO_XML_NFE_CLIENTE
                + "Assinado"
                + arquivo.getName();
        
        arquivoAssinado = DOMUtil.writeXmlToFile(new File(nomeArqAssinado), this.doc);
    }
    
    /**
     * Sends either the signed copy or the original body, depending on chAssinar, together with the
     * header text. The reply string goes to salvarArquivoRetorno, whose file becomes arqResposta
     * for the message in enviarActionPerformed.
     */
    private void enviar() throws Exception {
        try {
        	File xmlFile;
        	if(chAssinar.isSelected()){
        		this.gerarAssinaturaXML();
        		xmlFile = this.arquivoAssinado;
        	} else {
        		xmlFile = this.arquivo;
        	}
        		
        	String sXML = Arquivo.getConteudos(xmlFile);
        	// The header XML is read once, when the header file is chosen or loaded from config,
        	// and reused on every send; editing the header file on disk after that has no effect
        	// until it is chosen again. One attempt, with a timeout of 60000, i.e. sixty seconds.
        	String strRetorno = nfeClient.send(this.servico, this.sXMLCabec, sXML, 1, 60000);
        	arqResposta = salvarArquivoRetorno(strRetorno, this.servico);
        } finally {
            chAssinar.isSelected();
        }
    }
    
    /**
	 * Salva em disco o xml de retorno.
	 * 
	 * @throws IOException
	 */
	private File salvarArquivoRetorno(String xmlRetorno, IServicoDFe service)
			throws IOException {
		// Java asserts run only with -ea; without it a null reply reaches Arquivo.salvarArquivo.
		assert xmlRetorno != null : "O parametro xmlRetorno nao pode ser nulo";

		// The name is the protocol directory plus a per-operation prefix from getFileName. For
		// example, RECEPCAO gives "retEnviNFe-<millis>.xml". An unmatched service throws, and
		// enviarActionPerformed reports the exception.
		String nomeArquivo = ConstantesCliente.DIRETORIO_XML_NFE_PROTOCOLO_CLIENTE;

		if (SERVICOS.RECEPCAO == service) {
			nomeArquivo += getFileName("retEnviNFe");
		} else if (SERVICOS.RET_RECEPCAO == service) {
			nomeArquivo += getFileName("retConsReciNFe");
		} else if (SERVICOS.CONSULTA_NF == service) {
			nomeArquivo += getFileName("retConsSitNFe");
		} else if (SERVICOS.CANCELAMENTO == service) {
			nomeArquivo += getFileName("retCancNFe");
		} else if (SERVICOS.INUTILIZACAO == service) {
			nomeArquivo += getFileName("retInutNFe");
		} else if (SERVICOS.STATUS_SERVICO == service) {
			nomeArquivo += getFileName("retStatusServNFe");
		} else if (SERVICOS.CONSULTA_CAD == service) {
			nomeArquivo += getFileName("retConsCad");
		} else {
			throw new RuntimeException(
					"Tipo de servico nao reconhecido para gerar arquivo de resposta.");
		}
		File file = new File(nomeArquivo);
		Arquivo.salvarArquivo(file, xmlRetorno);
		return file;
	}
	
	/**
	 * Nome do arquivo salvo em disco.
	 */
	private String getFileName(String tipo) {
		// Appends the current time in milliseconds so successive replies of the same type get
		// different names.
		return tipo + "-" + System.currentTimeMillis() + ".xml";
	}

    /**
     * Opens a new proxy dialog only when the source is the Proxy button and no dialog is showing;
     * clicks while one is visible do nothing.
     */
    public void configurarProxyActionPerformed(ActionEvent ae) {
    	if (ae.getSource().equals(jButtonProxy) && (configuracaoProxy == null || !configuracaoProxy.isVisible())) {
    		configuracaoProxy = new ConfiguracaoProxy(this);
    	}
    }
    
	/**
	 * Plain accessors for the proxy state held on this window, which ConfiguracaoProxy receives
	 * when it is constructed.
	 */
	public boolean getChProxy() {
		return chProxy;
	}

	public void setChProxy(boolean chProxy) {
		this.chProxy = chProxy;
	}

	public String getTxtHost() {
		return txtHost;
	}

	public void setTxtHost(String txtHost) {
		this.txtHost = txtHost;
	}

	public String getTxtPort() {
		return txtPort;
	}

	public void setTxtPort(String txtPort) {
		this.txtPort = txtPort;
	}

	public String getTxtType() {
		return txtType;
	}

	public void setTxtType(String txtType) {
		this.txtType = txtType;
	}
}
