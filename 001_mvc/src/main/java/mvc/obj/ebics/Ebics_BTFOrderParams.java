/*
 * Parses the XML order parameters of a BTU or BTD order into a plain holder object. getInstance
 * builds a namespace-aware DOM and takes the first BTUOrderParams element, or failing that the
 * first BTDOrderParams element. From that element it copies the fileName attribute, the children
 * of its Service element and its SignatureFlag into the fields, and it keeps the original XML as
 * well. Inputs that fail to parse, or that have neither element, give null instead of an object.
 * getString builds a one-line summary for logs.
 */
package mvc.obj.ebics;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import mvc.obj.Ebics_Config;

import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Ebics_BTFOrderParams {
	Logger logger=Ebics_Config.GetLogger();
	/**
	 * Raw XML passed to getInstance, kept unchanged.
	 */
	private String orderParamsXml; // Configuration XML 	
	
	// informations extraites
	private String fileName="";
	/**
	 * Like fileName, every string field starts empty and every flag starts false, so the getters
	 * return those values for anything the XML leaves out.
	 */
	private String serviceName="";
	private String scope="";
	private String serviceOption="";
	/**
	 * Set to true by the mere presence of a Container element, with or without a containerType
	 * attribute.
	 */
	private boolean container=false;
	private String containerType="";
	private String msgName="";
	private String msgNameVersion="";
	private String msgNameVariant="";
	private String msgNameFormat="";
	/**
	 * requestEDS can only become true when signatureFlag is true, because getInstance checks for
	 * the attribute only inside that branch.
	 */
	private boolean signatureFlag=false;
	private boolean requestEDS=false;
	
	
	public String getFileName() {
		return fileName;
	}
	public String getServiceName() {
		return serviceName;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	public String getScope() {
		return scope;
	}
	public void setScope(String scope) {
		this.scope = scope;
	}
	public String getServiceOption() {
		return serviceOption;
	}
	public void setServiceOption(String serviceOption) {
		this.serviceOption = serviceOption;
	}
	public boolean isContainer() {
		return container;
	}
	public void setContainer(boolean container) {
		this.container = container;
	}
	public String getContainerType() {
		return containerType;
	}
	public void setContainerType(String containerType) {
		this.containerType = containerType;
	}
	public String getMsgName() {
		return msgName;
	}
	public void setMsgName(String msgName) {
		this.msgName = msgName;
	}
	public String getMsgNameVersion() {
		return msgNameVersion;
	}
	public void setMsgNameVersion(String msgNameVersion) {
		this.msgNameVersion = msgNameVersion;
	}
	public String getMsgNameVariant() {
		return msgNameVariant;
	}
	public void setMsgNameVariant(String msgNameVariant) {
		this.msgNameVariant = msgNameVariant;
	}
	public String getMsgNameFormat() {
		return msgNameFormat;
	}
	public void setMsgNameFormat(String msgNameFormat) {
		this.msgNameFormat = msgNameFormat;
	}
	public boolean isSignatureFlag() {
		return signatureFlag;
	}
	public void setSignatureFlag(boolean signatureFlag) {
		this.signatureFlag = signatureFlag;
	}
	public boolean isRequestEDS() {
		return requestEDS;
	}
	public void setRequestEDS(boolean requestEDS) {
		this.requestEDS = requestEDS;
	}
	public String getOrderParamsXml() {
		return orderParamsXml;
	}
	public void setOrderParamsXml(String pData) {
		this.orderParamsXml = pData;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public String getString(){
		String viDesc="";
		viDesc+="SrvName : "+getServiceName()+" MsgName : "+getMsgName();
		if (!getMsgNameVariant().isEmpty())
			viDesc+=" @Variant : "+getMsgNameVariant();
		if (!getMsgNameVersion().isEmpty())
			viDesc+=" @Version : "+getMsgNameVersion();
		return viDesc;
	}
	/**
	 * Returns null when the text is not well-formed XML, when it contains a DOCTYPE declaration
	 * (the parser feature below rejects it), or when neither order element is present; nothing is
	 * thrown to the caller.
	 */
	public static Ebics_BTFOrderParams getInstance(String orderParamsXml) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		NodeList viCurrentElm=null;
		
		try {
			dbf.setNamespaceAware(true);
			// pas de DTD ni d'entités externes dans les paramètres reçus
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = dbf.newDocumentBuilder();  
		    Document doc = builder.parse(new InputSource(new StringReader(orderParamsXml)));
		    // recherche t'on un BTUOrderParams ou un BTDOrderParams
		    viCurrentElm = doc.getElementsByTagNameNS("*", "BTUOrderParams");
		    // The local name is matched in any namespace, so prefixed and unprefixed elements are
		    // both found; BTDOrderParams is looked for only when no BTUOrderParams exists.
		    if (viCurrentElm.getLength()<1)
		    	viCurrentElm = doc.getElementsByTagNameNS("*", "BTDOrderParams");
		    if(viCurrentElm.getLength()<=0 )
				return null;	
		    
		    
		    // Only the first matching element is read, and any further ones are ignored.
		    Node viOrderParamsNode = viCurrentElm.item(0);
		    Ebics_BTFOrderParams viOrderObj=new Ebics_BTFOrderParams();
		    
		    viOrderObj.setOrderParamsXml(orderParamsXml);
		    
		    if (viOrderParamsNode.getAttributes()!=null)
		    	if (viOrderParamsNode.getAttributes().getNamedItem("fileName")!=null)
		    		viOrderObj.setFileName( viOrderParamsNode.getAttributes().getNamedItem("fileName").getNodeValue());
		    
		    
		    // Only direct children are scanned; children not named Service, SignatureFlag or
		    // Parameter, text nodes included, fall through every branch.
		    for (int index = 0; index < viOrderParamsNode.getChildNodes().getLength();index++ )
		    {
		    		Node viCurNode = viOrderParamsNode.getChildNodes().item(index);
		    		if (viCurNode.getNodeName()=="Service")
		    		{
		    			// Within Service, each known child overwrites its field, so when a name
		    			// repeats, the last occurrence wins.
		    			for (int indexSrv = 0; indexSrv < viCurNode.getChildNodes().getLength();indexSrv++ )
		    			{
		    				Node viCurNodeSrv = viCurNode.getChildNodes().item(indexSrv);
		    				if (viCurNodeSrv.getNodeName()=="ServiceName")
		    				{
		    					viOrderObj.setServiceName(viCurNodeSrv.getTextContent());
		    				}
		    				else	if (viCurNodeSrv.getNodeName()=="Scope")
		    				{
		    					viOrderObj.setScope(viCurNodeSrv.getTextContent());
		    				}
		    				else	if (viCurNodeSrv.getNodeName()=="ServiceOption")
		    				{
		    					viOrderObj.setServiceOption(viCurNodeSrv.getTextContent());
		    				}
		    				else	if (viCurNodeSrv.getNodeName()=="Container")
		    				{
		    					viOrderObj.setContainer(true);
		    					if (viCurNodeSrv.getAttributes()!=null)
		    			    	if (viCurNodeSrv.getAttributes().getNamedItem("containerType")!=null)
		    			    		viOrderObj.setContainerType(viCurNodeSrv.getAttributes().getNamedItem("containerType").getTextContent());
		    					
		    				}
		    				else	if (viCurNodeSrv.getNodeName()=="MsgName")
		    				{
		    					// Missing version, variant or format attributes leave those fields
		    					// at their empty defaults.
		    					viOrderObj.setMsgName(viCurNodeSrv.getTextContent());
		    					if (viCurNodeSrv.getAttributes()!=null)
			    			    	if (viCurNodeSrv.getAttributes().getNamedItem("version")!=null)
			    			    		viOrderObj.setMsgNameVersion(viCurNodeSrv.getAttributes().getNamedItem("version").getTextContent());
		    					if (viCurNodeSrv.getAttributes()!=null)
			    			    	if (viCurNodeSrv.getAttributes().getNamedItem("variant")!=null)
			    			    		viOrderObj.setMsgNameVariant(viCurNodeSrv.getAttributes().getNamedItem("variant").getTextContent());
		    					if (viCurNodeSrv.getAttributes()!=null)
			    			    	if (viCurNodeSrv.getAttributes().getNamedItem("format")!=null)
			    			    		viOrderObj.setMsgNameFormat(viCurNodeSrv.getAttributes().getNamedItem("format").getTextContent());
		    					
		    				}
		    			}
		    		}
		    		else	if (viCurNode.getNodeName()=="SignatureFlag")
		    		{
		    			// Any text other than true in some letter case, including true with
		    			// surrounding whitespace, leaves the flag false.
		    			if (viCurNode.getTextContent().equalsIgnoreCase("true"))
		    			{
		    				viOrderObj.setSignatureFlag(true);
		    				// Only the presence of requestEDS matters, so any value, even false,
		    				// sets the field to true.
		    				if (viCurNode.getAttributes()!=null)
	    			    		if (viCurNode.getAttributes().getNamedItem("requestEDS")!=null)
	    			    			viOrderObj.setRequestEDS(true);	    				
	    				
		    			}
		    		}
		    		else	if (viCurNode.getNodeName()=="Parameter")
		    		{
		    			
		    		}
		    }
		    
		    
			return 	viOrderObj;
			
		
		} catch (SAXException e) {
			
			// Each exception type ends the same way: the stack trace goes to standard error and
			// the caller gets null, as when no order element is found.
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return null;
		}
		
		
		
	
	}
	
	
	
}
