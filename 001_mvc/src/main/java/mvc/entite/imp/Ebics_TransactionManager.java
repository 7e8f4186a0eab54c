/*
 * Persists one EBICS exchange at a time in relational tables: a message row in ced_ebics_message,
 * its numbered segments in ced_ebics_segment, file bodies in ced_ebics_data, plus signatures, HAC
 * steps and HAC history. One of the CreerTransaction overloads or ChargerTransaction sets the
 * shared message key _traID, and the segment, concatenation and lookup methods then work on that
 * row, so one of them must run first. Segment writes go through CreerSegment and CreerDataSegment,
 * which also leave the last stored file length in _tailleSegment for AddSegment. Ticket or HAC
 * step ids travel as a comma list kept in cebm_transactionkey and are read back to acknowledge
 * tickets or flag steps, while RecupererHAC fills _ListTicketID for CreerHistoHAC. The boolean
 * Update methods log SQL errors and still return true, whereas loaders and creators turn them into
 * an Ebics_Exception with EBICS_INTERNAL_ERROR.
 */
package mvc.entite.imp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.xml.rpc.ServiceException;

import mvc.entite.Ebics_Evenement;
import mvc.entite.Ebics_Transaction;
import mvc.entite.Ebics_Transaction.enumEtatTransaction;
import mvc.obj.Ebics_Config;
import mvc.obj.Ebics_Date;
import mvc.obj.Ebics_HACAction;
import mvc.obj.Ebics_HACReasonCode;
import mvc.obj.Ebics_UtilityXML;
import mvc.obj.UserSignatureInfo;
import mvc.obj.ebics.Ebics_BTFOrderParams;
import mvc.obj.ebics.Ebics_Exception;
import mvc.obj.ebics.Ebics_Exception.enumErrCode;
import mvc.obj.ebics.Ebics_Return;
import mvc.obj.ebics.Ebics_Segment;
import mvc.obj.ebics.Ebics_Version;
import mvc.utils.Ebics_UtilityIO;
import mvc.utils.NamedParameterStatement;
import mvc.web.EbicsContext;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Classe de manipulation des transactions stockée dans la base.
 *
 */
public class Ebics_TransactionManager extends Ebics_Manager
{

	/**
	 * Replaced in the constructor by a logger obtained for this class from the supplied
	 * configuration, so this initial value only serves until then.
	 */
	Logger logger = Ebics_Config.GetLogger();

	/**
	 * Values written to cebm_etat by the private UpdateMessage and its wrappers: RUN while a
	 * message is in progress, OK or NOK once it ends.
	 */
	private static final String MSG_STATUS_RUN = "ACTI";
	private static final String MSG_STATUS_OK  = "OK";
	private static final String MSG_STATUS_NOK = "NOK";

	/**
	 * Primary key of the ced_ebics_message row this manager works on; 0 means no row is known, and
	 * the segment getters then return 0 or null without querying. Set by ChargerTransaction and by
	 * the CreerTransaction overloads.
	 */
	private int _traID = 0;

	/**
	 * Stored cse_type of the current message; keeps this default until ChargerTransaction or one
	 * of the first two CreerTransaction overloads sets it, and can become null when the column or
	 * argument is null.
	 */
	private String _cse_type = "VIDE";

	/**
	 * Ids of HAC steps gathered by RecupererHAC; successive calls append to it, and CreerHistoHAC
	 * links every id it holds to the new history row.
	 */
	private List<Integer> _ListTicketID;
	/**
	 * Comma list of ticket ids handed in through PassageListTicket; UpdateMessageData(int) writes
	 * it into cebm_transactionkey and does nothing while it is null.
	 */
	private String _ListTicketIn;

	/**
	 * Id of the segment row created by AddSegment; PreparerUploadedFile attaches the first data
	 * part of an upload to this segment.
	 */
	public int _segID;

	/**
	 * Transaction stocke dans la table ebics_message.
	 */
	private Ebics_Transaction _transaction = new Ebics_Transaction();
	/**
	 * Source of the host id, the temporary file names and the maximum segment size used below.
	 */
	private Ebics_Config _config;

	/**
	 * Byte length of the last file stored by piCreerDataSegment; AddSegment adds it to
	 * cebm_taillefichier, so it is only meaningful after the data rows of the segment have been
	 * written.
	 */
	private int _tailleSegment;
	private Ebics_Evenement _evenement;

	/**
	 * Constructeur.
	 */
	public Ebics_TransactionManager(Ebics_Config pConfig, Ebics_Evenement evenement)
	{
		// The base class receives the configuration first; the ticket list starts empty so
		// RecupererHAC can append to it.
		super(pConfig);
		_ListTicketID = new ArrayList<Integer>();
		_config = pConfig;
		_evenement = evenement;

		logger = pConfig.getLogger(Ebics_TransactionManager.class);
	}

	/**
	 * Returns the current message key; 0 until a transaction is created or loaded.
	 */
	public int getTRA_ID()
	{
		return this._traID;
	}

	public String getCSETYPE()
	{
		return this._cse_type;
	}

	/**
	 * May be null after ChargerTransaction fails or after UpdateRLVticket(int) runs, since both
	 * clear it.
	 */
	public Ebics_Transaction GetTransaction()
	{
		return this._transaction;
	}

	/**
	 * Returns the live list, not a copy, so changes made by the caller are seen by CreerHistoHAC.
	 */
	public List<Integer> GetListTicket()
	{
		return this._ListTicketID;
	}

	/**
	 * Replaces the transaction whose current segment CreerSegment and AddSegment store.
	 */
	public void SetTransaction(Ebics_Transaction transaction)
	{
		this._transaction = transaction;
	}

	/**
	 * Recupere le nom ebics depuis une transation
	 */
	public String RecupererNomEbics()
	{
		// Looks up cebm_fileformat for the row in _traID; returns an empty string both when no row
		// matches and when the query fails, so callers cannot tell the two apart.
		ResultSet viRes = null;
		try
		{
			//recherche en base
			String viRequete = "SELECT cebm_fileformat FROM ced_ebics_message WHERE cebm_id =:pcebmid";
			NamedParameterStatement selMsg = new NamedParameterStatement(this._connection, viRequete);
			//valeur
			selMsg.setInt("pcebmid", this._traID);
			logger.info("[SQL > " + selMsg.getStatement().toString());
			//requete
			viRes = selMsg.executeQuery();

			if (!viRes.first())
			{
				return "";
			}
			else
			{
				return viRes.getString("cebm_fileformat");
			}
		}
		catch (SQLException e)
		{
			this.EcritLogErr(e);
			return "";
		}

	}
	/**
	 * Recupere le nom de la banque a partir du code depuis ced_bnk
	 */
	public String RecupererInstitute(String pcbn_code)
	{
		// Reads the label of the bank whose cbn_code is given; an unknown code and an SQL error
		// both give an empty string.
		ResultSet viRes = null;
		try
		{
			//recherche en base
			String viRequete = "SELECT cbn_libelle FROM ced_bnk WHERE cbn_code =:pcbn_code";
			NamedParameterStatement selLib = new NamedParameterStatement(this._connection, viRequete);
			//valeur
			selLib.setString("pcbn_code", pcbn_code);
			logger.info("[SQL > " + selLib.getStatement().toString());
			//requete
			viRes = selLib.executeQuery();

			if (!viRes.first())
			{
				return "";
			}
			else
			{
				return viRes.getString("cbn_libelle");
			}
		}
		catch (SQLException e)
		{
			this.EcritLogErr(e);
			return "";
		}
	}

	/**
	 * Recupere l'identifiant du transaction en cours pour les requetes suivantes.
	 *
	 * @param pTransactionID identifiant de la transaction.
	 * @return Transaction en cours.
	 * @throws Ebics_Exception Exception.
	 */
	public Ebics_Transaction ChargerTransaction(Ebics_ClientManager Client, String pTransactionID) throws Ebics_Exception
	{
		// Loads only a message whose transaction id matches and whose state is still
		// TRANSACTION_EN_COURS, so a finished or unknown transaction raises EBICS_TX_UNKNOWN_TXID.
		// On success it rebuilds _transaction from the row and sets _traID and _cse_type for the
		// segment calls that follow.
		ResultSet viRes = null;

		try
		{
			// Cleared first so that, after any failure, GetTransaction returns null rather than
			// the previously loaded message.
			this._transaction = null;

			// Recherche en base.
			String viRequete =
							  "SELECT * " +
							  "FROM ced_ebics_message " +
							  "WHERE cebm_transactionid =:ptra_transactionid " +
							  "AND cebm_etat=:pmsg_etat";
			NamedParameterStatement selMsg = new NamedParameterStatement(this._connection, viRequete);
			selMsg.setString("ptra_transactionid", pTransactionID);
			selMsg.setString("pmsg_etat", enumEtatTransaction.TRANSACTION_EN_COURS.GetValue());
			logger.info("[SQL > " + selMsg.getStatement().toString());
			viRes = selMsg.executeQuery();

			if (!viRes.first())
			{
				throw new Ebics_Exception(
						enumErrCode.EBICS_TX_UNKNOWN_TXID, "Transaction invalide");
			}
			else
			{
				// Chargement du message.
				this._transaction = new Ebics_Transaction();
				this._transaction.setNbrSegmentAttendu(viRes.getInt("cebm_totsegment"));
				this._transaction.setNbrSegmentActuel(viRes.getInt("cebm_nbrsegment"));
				this._transaction.setTransactionID(viRes.getString("cebm_transactionid"));
				this._transaction.setTransactionKey(viRes.getBytes("cebm_transactionkey"));
				this._transaction.setOrderType(viRes.getString("cebm_ordertype"));
				this._transaction.setOrderID(viRes.getString("cebm_orderid"));
				this._transaction.setOrderAttribute(viRes.getString("cebm_orderattribut"));
				this._transaction.setFileFormat(viRes.getString("cebm_fileformat"));
				this._transaction.setTransactionTest(viRes.getInt("cebm_test"));
				this._transaction.set_SignatureFlag(viRes.getInt("cebm_signatureflag"));
				this._transaction.setBtf(viRes.getString("cebm_btf"));
				// These two fields bind the manager to this row for GetSegment, ConcatSegment and
				// the other calls that read _traID.
				this._traID = viRes.getInt("cebm_id");
				this._cse_type= viRes.getString("cse_type");

				// Log
				this.EcritLogDet("Transaction type: "+ (this._cse_type==null?"(null)":this._cse_type) +" (" + this._traID + ") : OK");
				viRes.close();
				selMsg.close();

				return this._transaction;
			}
		}
		catch (SQLException e)
		{
			// Any SQL error, including one raised while reading a column, is logged and surfaced
			// as an internal EBICS error.
			this.EcritLogErr(e);
			throw new Ebics_Exception(
					enumErrCode.EBICS_INTERNAL_ERROR,
					"Une erreur est survenu lors du chargement d'un message de la bdd");
		}
	}


	/**
	 * Recupere les HAC's/pains 002 xml à leurs états finaux.
	 *
	 * @param cus_id identifiant du client.
	 * @param dateDeb date de debut (yyyy-MM-dd).
	 * @param dateFin date de fin (yyyy-MM-dd).
	 * @return nom du fichier HAC genere.
	 * @throws Ebics_Exception Exception.
	 */
	public String RecupererHAC(int cus_id,String dateDeb,String dateFin) throws Ebics_Exception
	{
		// Selects the HAC steps of client cus_id, either those created within a date range or,
		// without a valid range, those in state 2, and writes them as a pain.002 file through
		// RecupereDataHAC, returning its name.
		ResultSet viRes = null;

		List<Integer> listIdHAC = new ArrayList<Integer>();

		try
		{
			// Both bounds must parse as yyyy-MM-dd; lenient parsing also accepts out-of-range
			// fields and trailing text, so only text that does not start with the pattern is
			// refused. If either bound is refused both are blanked, which switches the query to
			// the state filter.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			sdf.setLenient(true);

			try
			{
				sdf.parse(dateDeb);
				sdf.parse(dateFin);
			}
			catch(Exception e)
			{
				dateFin = "";
				dateDeb = "";
			}

			// Recherche en base.
			String viRequete =
					"SELECT * " +
					"from ced_ebics_hac_step " +
					"inner JOIN ced_ebics_message ON (ced_ebics_message.cebm_id = ced_ebics_hac_step.cebm_id) " +
					"WHERE ced_ebics_message.cus_id =:pcus_id ";

			// With both bounds the first ten characters of CEHS_DTCREATION are compared as text,
			// inclusive at both ends, so the comparison relies on the stored stamp beginning with
			// a zero-padded yyyy-MM-dd.
			if(dateDeb.length() > 0 && dateFin.length() > 0)
			{
				viRequete = viRequete +
						"AND SUBSTRING(CEHS_DTCREATION,1,10) >= :pdate_deb " +
						"AND SUBSTRING(CEHS_DTCREATION,1,10) <= :pdate_fin ";
			}
			else
			{
				// State 2 is the value CreerHACStep gives new steps; UpdateHACStep later sets the
				// steps it flags to 1.
				viRequete = viRequete +
						"AND ced_ebics_hac_step.cehs_etat = 2 ";
			}

			viRequete = viRequete +
							"ORDER BY cehs_id asc";

			NamedParameterStatement selSrv = new NamedParameterStatement(this._connection, viRequete);
			selSrv.setInt("pcus_id", cus_id);

			// Bound only when the range clause was added, since the statement has these two
			// parameters only in that case.
			if(dateDeb.length() > 0 && dateFin.length() > 0)
			{
				selSrv.setString("pdate_deb", dateDeb);
				selSrv.setString("pdate_fin", dateFin);
			}

			this.EcritLogInf("[SQL > " + selSrv.getStatement().toString());
			viRes = selSrv.executeQuery();

			viRes.beforeFirst();
			// Each id goes both to the local list used for the file and to _ListTicketID, which
			// outlives this call and feeds CreerHistoHAC.
			while(viRes.next())
			{
				int rlv_id = viRes.getInt("cehs_id");
				listIdHAC.add(rlv_id);
				_ListTicketID.add(viRes.getInt("cehs_id"));
			}

			// An empty selection ends here with EBICS_NO_DOWNLOAD_DATA_AVAILABLE, so
			// RecupereDataHAC never receives an empty list from this path.
			if(listIdHAC.isEmpty())
			{
				throw new Ebics_Exception(enumErrCode.EBICS_NO_DOWNLOAD_DATA_AVAILABLE,"Pas de HAC disponible pour ce client");
			}

			viRes.close();
			selSrv.close();

			String viHACName = RecupereDataHAC(listIdHAC);

			return viHACName;
		}
		catch (SQLException e)
		{
			this.EcritLogErr(e);
			throw new Ebics_Exception(
					enumErrCode.EBICS_INTERNAL_ERROR,
					"Une erreur est survenu lors de la constitution du HAC Xml");
		}
	}

	/**
	 * Builds one pain.002 status report holding an OrgnlPmtInfAndSts block per HAC step id, in
	 * ascending id order, writes it to a temporary .hac.xml file and returns its name, or null
	 * after an SQL or I/O error.
	 */
	public String RecupereDataHAC(List<Integer> pListID)
	{
		String viXmlFileName = "";
		try
		{
			// List.toString gives text such as [3, 7, 9]; dropping the first and last character
			// leaves 3, 7, 9 for the IN clause.
			String viListId = pListID.toString();
			viListId = viListId.substring(1, viListId.length() - 1);
			// The joins bring in the subscriber name (cab_rais), the user id and the contract
			// number needed for the originator identifiers of each step.
			String viRequete =
					"SELECT * " +
					"from ced_ebics_hac_step " +
					"inner JOIN ced_ebics_message_ex ON (ced_ebics_message_ex.cebm_id = ced_ebics_hac_step.cebm_id) " +
					"inner JOIN ced_user  ON (ced_ebics_message_ex.cus_id = ced_user.cus_id ) " +
					"inner JOIN ced_abonnement ON (ced_user.cab_id = ced_abonnement.cab_id) " +
					"WHERE ced_ebics_hac_step.cehs_id in (" + viListId + ") " +
					"ORDER BY cehs_id asc ";

			NamedParameterStatement selSrv = new NamedParameterStatement(this._connection, viRequete);
			this.EcritLogInf("[SQL > " + selSrv.getStatement().toString());
			ResultSet viRes = selSrv.executeQuery();

			//On construit le document principal.
			Element RootDocument = new Element("Document", "urn:iso:std:iso:20022:tech:xsd:pain.002.001.03");

			// The root takes the pain.002 URI directly and every child uses the same URI as its
			// default namespace, so children carry no prefix; only xsi is declared with one.
			Namespace defaultns = Namespace.getNamespace("", "urn:iso:std:iso:20022:tech:xsd:pain.002.001.03");
			Namespace namespace = Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");

			//On le lie au namespace.
			RootDocument.addNamespaceDeclaration(namespace);

			//On cree le document (non signe).
			Document doc = new Document(RootDocument);

			//On ajoute l'element de la heiràrchie.
			Element PainElm = new Element("CstmrPmtStsRpt", defaultns);
			RootDocument.addContent(PainElm);

			//Element bancaire.
			Element GprHdr = new Element("GrpHdr", defaultns);
			PainElm.addContent(GprHdr);

			// MsgId is the current time to the millisecond as yyyyMMddHHmmssSSS, so two reports
			// built in the same millisecond share it.
			GprHdr.addContent(
					new Element("MsgId", defaultns).addContent(new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()))
					);
			GprHdr.addContent(
					new Element("CreDtTm", defaultns).addContent(Ebics_Date.DateGMTEbics())
					);
			// The initiating party is identified only by the configured host id.
			GprHdr.addContent(
					new Element("InitgPty", defaultns).addContent(
							new Element("Id", defaultns).addContent(
									new Element("OrgId", defaultns).addContent(
											new Element("Othr", defaultns).addContent(
													new Element("Id", defaultns).addContent(_config.gethostID())))))
					);
			//XML: Orgnl Grp Info And Sts.
			Element OrgnlGrpInfAndSts = new Element("OrgnlGrpInfAndSts", defaultns);
			PainElm.addContent(OrgnlGrpInfAndSts);
			// Original message id and name are the fixed text EBICS, not values taken from the
			// steps.
			OrgnlGrpInfAndSts.addContent(
					new Element("OrgnlMsgId", defaultns).addContent("EBICS")
					);
			OrgnlGrpInfAndSts.addContent(
					new Element("OrgnlMsgNmId", defaultns).addContent("EBICS")
					);

			viRes.beforeFirst();
			while(viRes.next())
			{
				//XML: Orgnl Pmt Inf And Sts.
				Element OrgnlPmtInfAndSts = new Element("OrgnlPmtInfAndSts", defaultns);
				PainElm.addContent(OrgnlPmtInfAndSts);
				// The step action stored by CreerHACStep becomes OrgnlPmtInfId.
				OrgnlPmtInfAndSts.addContent(
						new Element("OrgnlPmtInfId", defaultns).addContent(viRes.getString("cehs_etape"))
						);

				Element StsRnsInf = new Element("StsRsnInf", defaultns);
				OrgnlPmtInfAndSts.addContent(StsRnsInf);

				Element Orgtr = new Element("Orgtr", defaultns);
				StsRnsInf.addContent(Orgtr);

				Orgtr.addContent(
						new Element("Nm", defaultns).addContent(viRes.getString("cab_rais"))
						);

				// OrgId is created first and then wrapped in Id, so the following Othr entries can
				// be appended to it directly.
				Element OrgId = new Element("OrgId", defaultns);
				Orgtr.addContent(new Element("Id", defaultns).addContent(OrgId));

				Element Othr = new Element("Othr", defaultns);
				OrgId.addContent(Othr);
				// Each identifier is an Othr with a proprietary scheme name; UserID, PartnerID,
				// AdminOrderType and TimeStamp are always written, the others only when their
				// column is non-empty.
				Othr.addContent(
						new Element("Id", defaultns).addContent(viRes.getString("cus_userid"))
						);
				Othr.addContent(
						new Element("SchmeNm", defaultns).addContent(
								new Element("Prtry", defaultns).addContent("UserID")));


				Othr = new Element("Othr", defaultns);
				OrgId.addContent(Othr);
				Othr.addContent(
						new Element("Id", defaultns).addContent(viRes.getString("cab_contrat")));
				Othr.addContent(
						new Element("SchmeNm", defaultns).addContent(
								new Element("Prtry", defaultns).addContent("PartnerID")));

				// OrderID is added only for a non-null, non-empty order id.
				if(viRes.getString("CEBM_ORDERID")!= null &&
				   !viRes.getString("CEBM_ORDERID").isEmpty())
				{
					Othr = new Element("Othr", defaultns);
					OrgId.addContent(Othr);
					Othr.addContent(
							new Element("Id", defaultns).addContent(viRes.getString("CEBM_ORDERID")));
					Othr.addContent(
							new Element("SchmeNm", defaultns).addContent(
									new Element("Prtry", defaultns).addContent("OrderID")));
				}

				Othr = new Element("Othr", defaultns);
				OrgId.addContent(Othr);
				Othr.addContent(
						new Element("Id", defaultns).addContent(viRes.getString("CEBM_ORDERTYPE")));
				Othr.addContent(
						new Element("SchmeNm", defaultns).addContent(
								new Element("Prtry", defaultns).addContent("AdminOrderType")));


				// The BTF columns below follow the same rule, each added only when neither null
				// nor empty, in the order ServiceName, MsgName, Scope, ServiceOption,
				// ContainerType.
				if(viRes.getString("CEBM_BTF_SERVICENAME")!= null && !viRes.getString("CEBM_BTF_SERVICENAME").isEmpty())
				{
					Othr = new Element("Othr", defaultns);
					OrgId.addContent(Othr);
					Othr.addContent(
							new Element("Id", defaultns).addContent(viRes.getString("CEBM_BTF_SERVICENAME")));
					Othr.addContent(
							new Element("SchmeNm", defaultns).addContent(
									new Element("Prtry", defaultns).addContent("ServiceName")));
				}

				if(viRes.getString("CEBM_BTF_MSGNAME")!= null && !viRes.getString("CEBM_BTF_MSGNAME").isEmpty())
				{
					Othr = new Element("Othr", defaultns);
					OrgId.addContent(Othr);
					Othr.addContent(
							new Element("Id", defaultns).addContent(viRes.getString("CEBM_BTF_MSGNAME")));
					Othr.addContent(
							new Element("SchmeNm", defaultns).addContent(
									new Element("Prtry", defaultns).addContent("MsgName")));
				}

				if(viRes.getString("CEBM_BTF_SCOPE")!= null && !viRes.getString("CEBM_BTF_SCOPE").isEmpty())
				{
					Othr = new Element("Othr", defaultns);
					OrgId.addContent(Othr);
					Othr.addContent(
							new Element("Id", defaultns).addContent(viRes.getString("CEBM_BTF_SCOPE")));
					Othr.addContent(
							new Element("SchmeNm", defaultns).addContent(
									new Element("Prtry", defaultns).addContent("Scope")));
				}

				if(viRes.getString("CEBM_BTF_SERVICEOPTION")!= null && !viRes.getString("CEBM_BTF_SERVICEOPTION").isEmpty())
				{
					Othr = new Element("Othr", defaultns);
					OrgId.addContent(Othr);
					Othr.addContent(
							new Element("Id", defaultns).addContent(viRes.getString("CEBM_BTF_SERVICEOPTION")));
					Othr.addContent(
							new Element("SchmeNm", defaultns).addContent(
									new Element("Prtry", defaultns).addContent("ServiceOption")));
				}

				if(viRes.getString("CEBM_BTF_CONTAINERTYPE")!= null && !viRes.getString("CEBM_BTF_CONTAINERTYPE").isEmpty())
				{
					Othr = new Element("Othr", defaultns);
					OrgId.addContent(Othr);
					Othr.addContent(
							new Element("Id", defaultns).addContent(viRes.getString("CEBM_BTF_CONTAINERTYPE")));
					Othr.addContent(
							new Element("SchmeNm", defaultns).addContent(
									new Element("Prtry", defaultns).addContent("ContainerType")));
				}

				Othr = new Element("Othr", defaultns);
				OrgId.addContent(Othr);
				Othr.addContent(
						new Element("Id", defaultns).addContent(viRes.getString("CEHS_DTCREATION")));
				Othr.addContent(
						new Element("SchmeNm", defaultns).addContent(
								new Element("Prtry", defaultns).addContent("TimeStamp")));

				// A reason element is added only for a non-empty reason code; CreerHACStep stores
				// an empty reason for the final step.
				if(viRes.getString("cehs_raisoncode").length() > 0)
				{
					StsRnsInf.addContent(
							new Element("Rsn",defaultns).addContent(
									new Element("Cd",defaultns).addContent(viRes.getString("cehs_raisoncode"))));
				}
			}

			//On outpute un fichier XML.
			XMLOutputter outter = new XMLOutputter(Format.getPrettyFormat());
			// The encoding set here is the one declared in the XML prolog of the output.
			Format format = outter.getFormat();
			format.setEncoding("UTF-8");
			outter.setFormat(format);

			//On ecrit.
			viXmlFileName = Ebics_UtilityIO.FileCreateTemp(this._config, ".hac.xml");
			outter.output(doc, new FileWriter(viXmlFileName));
			return viXmlFileName;
		}
		catch (SQLException e)
		{
			this.EcritLogErr(e);
		}
		catch (IOException e)
		{
			this.EcritLogErr(e);
		}
		return null;
	}

	/**
	 * Writes the current segment count, passed as text, into message LastID; SQL errors are logged
	 * at FATAL and the method still returns true.
	 */
	public boolean UpdateMessageNbSegment(int LastID, String nbsegmentencour)
	{
		this.EcritLogInf("sql: Update le UpdateMessageNbSegment ");
		int viRes = 0;
		try
		{
			//ecriture en base
			String viRequete = "UPDATE ced_ebics_message SET cebm_nbrsegment =:ptra_nbrsegment WHERE cebm_id =:pLastID";
			NamedParameterStatement updMsg = new NamedParameterStatement(this._connection, viRequete);
			//valeur
			updMsg.setInt("pLastID", LastID);
			updMsg.setString("ptra_nbrsegment", nbsegmentencour);
			//log
			this.EcritLogInf("[SQL > " + updMsg.getStatement().toString());
			//requete
			viRes = updMsg.executeUpdate();
			updMsg.close();
			//log
			this.EcritLogDet("Execution requete OK");
		}
		catch (SQLException e)
		{
			logger.log(Level.FATAL, e);
		}
		return true;
	}

	/**
	 * Met a jour l'etat du message en base (en cours).
	 */
	public boolean UpdateMessage(int LastID)
	{
		// Marks the message as running without touching the return code or report text.
		return UpdateMessage(LastID, MSG_STATUS_RUN, null);
	}

	/**
	 * Closes the message as OK with the EBICS_OK return code and its report text.
	 */
	public boolean EndMessage(int LastID)
	{
		return UpdateMessage(LastID, MSG_STATUS_OK, new Ebics_Return(Ebics_Return.EBICS_OK));
	}

	/**
	 * Closes the message as NOK with the caller's return code and report text.
	 */
	public boolean EndMessageNOK(int LastID, Ebics_Return pEbicsReturn)
	{
		return UpdateMessage(LastID, MSG_STATUS_NOK, pEbicsReturn);
	}

	/**
	 * Shared by the three wrappers above: stamps cebm_datelastresponse with the current GMT time
	 * and sets the state; the return code and report text columns are added to the SQL only when a
	 * return object is passed, so null leaves them unchanged.
	 */
	private boolean UpdateMessage(int LastID, String status, Ebics_Return pEbicsReturn)
	{
		logger.info("sql: Update le message");
		int viRes = 0;
		try
		{
			//ecriture en base
			String viRequete = "UPDATE ced_ebics_message SET cebm_datelastresponse =:pmsg_datelastresponse, cebm_etat =:pmsgetat";
			if(pEbicsReturn!=null)
			{
				viRequete += ", cebm_returncode =:p_returncode , cebm_reporttext=:p_reporttext";
			}
			viRequete += " WHERE cebm_id =:pLastID";
			NamedParameterStatement updMsg = new NamedParameterStatement(this._connection, viRequete);

			//valeur
			updMsg.setInt("pLastID", LastID);
			updMsg.setString("pmsg_datelastresponse", Ebics_Date.DateGMTBase());
			if (pEbicsReturn!=null)
			{
				updMsg.setString("p_returncode",""+pEbicsReturn.ReturnCode);
				updMsg.setString("p_reporttext",""+pEbicsReturn.ReportText);
			}
			updMsg.setString("pmsgetat", status);
			//log
			logger.info("[SQL > " + updMsg.getStatement().toString());


			//requete
			viRes = updMsg.executeUpdate();
			logger.info("sql: -> " + viRes);

			updMsg.close();
		}
		catch (SQLException e)
		{
			// Failures are logged only; the caller gets true either way.
			logger.log(Level.FATAL, e);
		}
		return true;
	}

	/**
	 * Termine un message en mettant a jour sont etat en base.
	 */
	public boolean UpdateMessage_Ending(int LastID)
	{
		// Same effect as EndMessage, except that the OK state is written as a literal in the SQL
		// instead of through a bound parameter.
		logger.info("sql: UpdateMessage(" + LastID + ", ending) ...");
		int viRes = 0;
		try
		{
			//ecriture en base
			String viRequete =
							  "UPDATE ced_ebics_message " +
							  "SET cebm_datelastresponse =:pmsg_datelastresponse, " +
							  "cebm_etat = 'OK' , " +
							  "cebm_returncode =:p_returncode , " +
							  "cebm_reporttext=:p_reporttext " +
							  "WHERE cebm_id = :pLastID";
			NamedParameterStatement updSeg = new NamedParameterStatement(this._connection, viRequete);

			//valeur
			updSeg.setInt("pLastID", LastID);
			updSeg.setString("pmsg_datelastresponse", Ebics_Date.DateGMTBase());
			updSeg.setString("p_returncode",""+new Ebics_Return(Ebics_Return.EBICS_OK).ReturnCode);
			updSeg.setString("p_reporttext",""+new Ebics_Return(Ebics_Return.EBICS_OK).ReportText);
			//log
			logger.info("[SQL > " + updSeg.getStatement().toString());

			//requete
			viRes = updSeg.executeUpdate();
			logger.info("sql: -> " + viRes);

			updSeg.close();
		}
		catch (SQLException e)
		{
			logger.log(Level.FATAL, e);
		}
		return true;
	}

	/**
	 * Ajoute une requete au segement.
	 *
	 * @param LastSegmentID identifiant de la derniere requete.
	 * @param FileReponse fichier zip contenant la requete.
	 * @return si la mise a jour a abouti.
	 */
	public boolean UpdateSegmentReq(int LastSegmentID, String FileReponse)
	{
		// Stores the file as a new ced_ebics_data row and links it as the segment's request;
		// UpdateSegment and UpdateSegmentData do the same for the response and data columns.
		logger.info("sql: Update le segment req id seg:" + LastSegmentID);
		int viRes = 0;
		try
		{
			int viIDData = 0;
			try
			{
				// If the file cannot be read the id stays 0 and that value is written to the link;
				// an SQL error here skips the update through the outer catch.
				viIDData = this.CreerDataSegment(FileReponse, false);
			}
			catch (IOException e)
			{
				logger.log(Level.FATAL, e);
			}
			//ecriture en base
			String viRequete = "UPDATE ced_ebics_segment SET cebd_idrequxml = :pdat_idrequxml WHERE cese_id =:pLastsegID";
			NamedParameterStatement updSeg = new NamedParameterStatement(this._connection, viRequete);

			//valeur
			updSeg.setInt("pdat_idrequxml", viIDData);
			updSeg.setInt("pLastsegID", LastSegmentID);
			//log
			logger.info("[SQL > " + updSeg.getStatement().toString());
			//requete
			viRes = updSeg.executeUpdate();

			updSeg.close();
			logger.info("sql: -> " + viRes);
		}
		catch (SQLException e)
		{
			logger.log(Level.FATAL, e);
		}
		return true;
	}

	/**
	 * Ajoute une reponse au segement.
	 *
	 * @param LastSegmentID identifiant de la derniere requete.
	 * @param FileReponse fichier zip contenant la reponse.
	 * @return si la mise a jour a abouti.
	 */
	public boolean UpdateSegment(int LastSegmentID, String FileReponse)
	{
		// Links a new data row holding the file as the segment's response (cebd_idrespxml), with
		// the same error handling as UpdateSegmentReq.
		logger.info("sql: UpdateSegment() ...");
		int viRes = 0;
		try
		{
			int viIDData = 0;
			try
			{
				viIDData = this.CreerDataSegment(FileReponse, false);
			}
			catch (IOException e)
			{
				logger.fatal(e);
			}
			//ecriture en base
			String viRequete = "UPDATE ced_ebics_segment SET cebd_idrespxml =:pdat_idrespxml WHERE cese_id =:pLastsegID";
			NamedParameterStatement updSeg = new NamedParameterStatement(this._connection, viRequete);

			//valeur
			updSeg.setInt("pdat_idrespxml", viIDData);
			updSeg.setInt("pLastsegID", LastSegmentID);
			//log
			logger.info("[SQL > " + updSeg.getStatement().toString());
			//requete
			viRes = updSeg.executeUpdate();
			logger.info("sql: -> " + viRes);

			updSeg.close();
		}
		catch (SQLException e)
		{
			logger.log(Level.FATAL, e);
		}
		return true;
	}

	/**
	 * Ajoute une donnee au segement.
	 *
	 * @param LastSegmentID identifiant de la derniere requete.
	 * @param FileReponse fichier zip contenant la reponse.
	 * @return si la mise a jour a abouti.
	 */
	public boolean UpdateSegmentData(int LastSegmentID, String FileReponse)
	{
		// Links a new data row holding the file as the segment's data (cebd_iddata);
		// PreparerUploadedFile uses it for a whole small file or for the first part of a split
		// one.
		logger.info("sql: UpdateSegmentData() ...");
		int viRes = 0;
		try
		{
			int viIDData = 0;
			try
			{
				viIDData = this.CreerDataSegment(FileReponse, false);
			}
			catch (IOException e)
			{
				logger.log(Level.FATAL, e);
			}
			//ecriture en base
			String viRequete = "UPDATE ced_ebics_segment SET cebd_iddata = :pdat_iddata WHERE cese_id = :pLastsegID";
			NamedParameterStatement updSeg = new NamedParameterStatement(this._connection, viRequete);

			//valeur
			updSeg.setInt("pdat_iddata", viIDData);
			updSeg.setInt("pLastsegID", LastSegmentID);
			//log
			logger.info("[SQL > " + updSeg.getStatement().toString());
			//requete
			viRes = updSeg.executeUpdate();
			logger.info("sql: -> " + viRes);

			updSeg.close();
		}
		catch (SQLException e)
		{
			logger.log(Level.FATAL, e);
		}
		return true;
	}

	/**
	 * Ajoute les tickets au message.
	 *
	 * @param LastMessageID identifiant de la derniere requete.
	 * @param FileData liste des tickets a ajouter.
	 * @return si la mise a jour a abouti.
	 */
	public boolean UpdateMessageData(int LastMessageID, List<Integer> FileData)
	{
		// Stores a comma list of ticket ids in cebm_transactionkey, the column UpdateRLVticket and
		// UpdateHACStep later read back as that list.
		logger.info("sql: UpdateMessageData() ...");
		int viRes = 0;

		//On concatene les id ticket, separes par des virgules.
		String ListCTI_ID = "";
		logger.log(Level.INFO, "liste ticket()s: " + FileData);

		// Joins without spaces: [4, 8, 15] becomes 4,8,15, and an empty list stores an empty
		// string.
		for (int i = 0; i < FileData.size(); i++)
		{
			if (i == FileData.size() - 1)
			{
				ListCTI_ID = ListCTI_ID + FileData.get(i);
			}
			else
			{
				ListCTI_ID = ListCTI_ID + FileData.get(i) + ",";
			}
		}

		try
		{
			//ecriture en base
			String viRequete = "UPDATE ced_ebics_message SET cebm_transactionkey =:ptra_transactionkey WHERE cebm_id =:pLastID";
			NamedParameterStatement updMsg = new NamedParameterStatement(this._connection, viRequete);

			//valeur
			updMsg.setInt("pLastID", LastMessageID);
			updMsg.setString("ptra_transactionkey", ListCTI_ID);
			//log
			logger.info("[SQL > " + updMsg.getStatement().toString());
			//requete
			viRes = updMsg.executeUpdate();
			logger.info("sql: -> " + viRes);

			updMsg.close();
		}
		catch (SQLException e)
		{
			logger.log(Level.FATAL, e);
		}
		return true;
	}

	/**
	 * Ajoute les tickets au message.
	 *
	 * @param LastMessageID identifiant de la derniere requete.
	 * @return si la mise a jour a abouti.
	 */
	public boolean UpdateMessageData(int LastMessageID)
	{
		// Writes to the same column as the overload above, but the list comes from
		// PassageListTicket; a null list leaves the message unchanged and still returns true.
		this.EcritLogInf("UpdateMessageData : Update transactionkey du message");
		int viRes = 0;

		if(this._ListTicketIn == null)
			return true;
		logger.log(Level.INFO, "liste ticket(s): " + this._ListTicketIn);
		try
		{
			//ecriture en base
			String viRequete = "UPDATE ced_ebics_message SET cebm_transactionkey =:ptra_transactionkey WHERE cebm_id =:pLastID";
			NamedParameterStatement updMsg = new NamedParameterStatement(this._connection, viRequete);

			//valeur
			updMsg.setInt("pLastID", LastMessageID);
			updMsg.setString("ptra_transactionkey", this._ListTicketIn);

			//log
			this.EcritLogInf("[SQL > " + updMsg.getStatement().toString());
			//requete
			viRes = updMsg.executeUpdate();
			this.EcritLogDet("sql: -> " + viRes);

			updMsg.close();
		}
		catch (SQLException e)
		{
			logger.log(Level.FATAL, e);
		}
		return true;

	}

	/**
	 * Termine un message.
	 *
	 * @param LastID identifiant de la derniere requete.
	 * @param transactionKey Transaction key.
	 * @return si la mise a jour a abouti.
	 */
	public boolean UpdateMessage(int LastID, byte[] transactionKey)
	{
		// Marks the message OK, stamps the last response time and stores the key as hex text
		// produced by Ebics_UtilityXML.toHex.
		this.EcritLogInf("sql: UpdateMessage(" + LastID + ", )");
		int viRes = 0;
		try
		{
			//ecriture en base
			String viRequete =
							  "UPDATE ced_ebics_message " +
							  "SET cebm_datelastresponse =:pmsg_datelastresponse, " +
							  "cebm_etat =:pmsgetat, " +
							  "cebm_transactionkey =:ptra_transactionkey " +
							  "WHERE cebm_id =:pLastID";
			NamedParameterStatement updMsg = new NamedParameterStatement(this._connection, viRequete);

			//valeur
			updMsg.setInt("pLastID", LastID);
			updMsg.setString("pmsg_datelastresponse", Ebics_Date.DateGMTBase());
			updMsg.setString("pmsgetat", MSG_STATUS_OK);
			updMsg.setString("ptra_transactionkey", Ebics_UtilityXML.toHex(transactionKey));
			//log
			logger.info("[SQL > " + updMsg.getStatement().toString());
			//requete
			viRes = updMsg.executeUpdate();
			logger.info("sql: -> " + viRes);

			updMsg.close();
		}
		catch (SQLException e)
		{
			logger.log(Level.FATAL, e);
		}
		return true;
	}

	/**
	 * Met a jour le nombre total de segments du message.
	 *
	 * @param LastID identifiant de la derniere requete.
	 * @param NbSegment nombre de segment attendu.
	 * @return si la mise a jour a abouti.
	 */
	public boolean UpdateMessageNBSegment(int LastID, int NbSegment)
	{
		//log
		logger.info("UpdateMessageNBSegment : Update l'\u00e9tat du message et le nombre de segments");
		// Sets the expected segment total of message LastID; PreparerUploadedFile calls it after
		// splitting a file.
		int viRes = 0;
		try
		{
			//ecriture en base
			String viRequete = "UPDATE ced_ebics_message SET cebm_totsegment =:ptra_totsegment WHERE cebm_id =:pLastID";
			NamedParameterStatement updMsg = new NamedParameterStatement(this._connection, viRequete);

			//valeur
			updMsg.setInt("pLastID", LastID);
			updMsg.setInt("ptra_totsegment", NbSegment);
			//log
			logger.info("[SQL > " + updMsg.getStatement().toString());
			//requete
			viRes = updMsg.executeUpdate();
			logger.info("sql: -> " + viRes);

			updMsg.close();
		}
		catch (SQLException e)
		{
			logger.log(Level.FATAL, e);
		}
		return true;
	}

	/**
	 * Recupere la valeur test du message.
	 * @param TraID identifiant du message.
	 * @return valeur test du message.
	 */
	public String RecupTestMessage(int TraID)
	{
		// Reads cebm_test as text; when no row matches, getString on the unpositioned result set
		// throws, and the empty initial value is returned just as for any other SQL error.
		this.EcritLogInf("Recupere la valeur test du message");
		ResultSet viRes = null;
		String viTestMessage ="";
		try
		{
			//recherche en base
			String viRequete = "SELECT cebm_test FROM ced_ebics_message WHERE cebm_id =:pTraID";
			NamedParameterStatement selMsg = new NamedParameterStatement(this._connection, viRequete);
			//valeur
			selMsg.setInt("pTraID", TraID);
			//log
			this.EcritLogInf("[SQL > " + selMsg.getStatement().toString());
			//requete
			viRes = selMsg.executeQuery();
			viRes.first();
			viTestMessage = viRes.getString("cebm_test");
			this.EcritLogDet("Execution requete OK");

			selMsg.close();
		}
		catch (SQLException e)
		{
			logger.log(Level.FATAL, e);
		}
		return viTestMessage;
	}



	/**
	 * Reads cebm_ordertype of message TraID, returning an empty string on a missing row or SQL
	 * error, like RecupTestMessage.
	 */
	public String RecupTypeMessage(int TraID)
	{
		this.EcritLogInf("sql: Recupere le type du message");
		ResultSet viRes = null;
		String viTypeMessage ="";
		try
		{
			//recherche en base
			String viRequete = "SELECT cebm_ordertype FROM ced_ebics_message WHERE cebm_id =:pTraID";
			NamedParameterStatement selMsg = new NamedParameterStatement(this._connection, viRequete);
			//valeur
			selMsg.setInt("pTraID", TraID);
			//log
			this.EcritLogInf("[SQL > " + selMsg.getStatement().toString());
			//requete
			viRes = selMsg.executeQuery();
			//log
			this.EcritLogDet("sql: -> " + (viRes == null ? "(null)" : "ok"));
			viRes.first();
			viTypeMessage = viRes.getString("cebm_ordertype");

			selMsg.close();
		}
		catch (SQLException e)
		{
			logger.log(Level.FATAL, e);
		}

		return viTypeMessage;
	}

	/**
	 * Recupere une transaction et ses segments.
	 *
	 * @param pNumSegment numero du segment a afficher
	 * @param pExportRequest si l'on doit enregistrer les requetes
	 * @param pExportResponse si l'on doit enregistrer les reponses
	 * @param pExportData si l'os doit enregistrer les datas
	 * @return Segment asscocie.
	 * @throws Ebics_Exception
	 */
	public Ebics_Segment GetSegment(int pNumSegment, boolean pExportRequest, boolean pExportResponse, boolean pExportData)
	throws Ebics_Exception
	{
		// Loads segment pNumSegment of the current message and, for each export flag that is set,
		// copies the matching stored file into a temporary file whose name goes into the segment.
		if (this._traID == 0)
		{
			return null;
		}

		Ebics_Segment viSegment = null;
		ResultSet viRes = null;
		this.EcritLogDet("GetSegment() Recuperation dans ced_segment : " + pNumSegment);
		try
		{
			//recherche des segments en base
			String viRequete = "SELECT * FROM ced_ebics_segment WHERE cebm_id = :pmsg_id AND cese_numsegment = :pseg_numsegment";
			NamedParameterStatement selSeg = new NamedParameterStatement(this._connection, viRequete);
			//valeur
			selSeg.setInt("pmsg_id", this._traID);
			selSeg.setInt("pseg_numsegment", pNumSegment);
			//log
			logger.info("[SQL > " + selSeg.getStatement().toString());
			//requete
			viRes = selSeg.executeQuery();

			//chargement des segments
			if (viRes.first())
			{
				viSegment = new Ebics_Segment();
				viSegment._numSegment = viRes.getInt("cese_numsegment");

				//extraction au fichier des parties extractibles.
				int viID = 0;
				// getInt returns 0 for an SQL NULL, so a link that CreerSegment left NULL reads as
				// 0 and is skipped.
				viID = viRes.getInt("cebd_idrequxml");
				if (pExportRequest && viID != 0)
				{
					viSegment._fichierRequest = this.GetSegmentDataToFichier(viID);
				}

				viID = viRes.getInt("cebd_idrespxml");
				if (pExportResponse && viID != 0)
				{
					viSegment._fichierResponse = this.GetSegmentDataToFichier(viID);
				}

				viID = viRes.getInt("cebd_iddata");
				if (pExportData && viID != 0)
				{
					viSegment._fichierData = this.GetSegmentDataToFichier(viID);
				}
			}
			// The result, null when no row matches, also becomes the transaction's current
			// segment.
			this._transaction.setSegment(viSegment);

			viRes.close();
			selSeg.close();

			this.EcritLogDet("GetSegment() OK");
			return viSegment;
		}
		catch (SQLException e)
		{
			this.EcritLogErr(e);
		}
		catch (IOException e)
		{
			this.EcritLogErr(e);
		}

		// Une erreur a eu lieu.
		throw new Ebics_Exception(
				Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, "Le chargement d'un segment de la base a \u00e9chou\u00e9");
	}

	/**
	 * Recupere le numero du segment en cours du message.
	 *
	 * @return numero du segment en cours.
	 * @throws Ebics_Exception
	 */
	public int GetSegmentEnCour()
	throws Ebics_Exception
	{
		// Returns cebm_nbrsegment of the current message, the count AddSegment last wrote, or 0
		// when _traID is unset or no row matches.
		if (this._traID == 0)
		{
			return 0;
		}

		ResultSet viRes = null;
		this.EcritLogDet("sql: GetSegmentEnCours() Recuperation dans ced_segment : ");
		int viID = 0;

		try
		{
			//recherche des segments en base
			String viRequete = "SELECT * FROM ced_ebics_message WHERE cebm_id =:pmsg_id";
			NamedParameterStatement selMsg = new NamedParameterStatement(this._connection, viRequete);

			//valeur
			selMsg.setInt("pmsg_id", this._traID);

			//log
			logger.info("[SQL > " + selMsg.getStatement().toString());

			//resultat
			viRes = selMsg.executeQuery();
			//log
			logger.info("sql: -> " + (viRes == null ? "null" : "ok"));

			if (viRes.first())
			{
				viID = viRes.getInt("cebm_nbrsegment");
			}

			viRes.close();
			selMsg.close();

			this.EcritLogDet("sql: SegmentEnCours = " + viID);
			return viID;
		}
		catch (SQLException e)
		{
			this.EcritLogErr(e);
		}

		// Une erreur a eu lieu.
		throw new Ebics_Exception(
				Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, "Le chargement d'un segment de la base a \u00e9chou\u00e9");
	}

	/**
	 * Recupere le nombre de segment.
	 *
	 * @return nombre total de segments du message.
	 * @throws Ebics_Exception
	 */
	public int GetSegmentTot()
	throws Ebics_Exception
	{
		// Returns cebm_totsegment, the expected total set at creation or by
		// UpdateMessageNBSegment; 0 when _traID is unset or the row is missing.
		if (this._traID == 0)
		{
			return 0;
		}

		ResultSet viRes = null;
		this.EcritLogDet("GetSegmentEnCour() Recuperation dans ced_segment : ");
		int viID = 0;

		try
		{
			//recherche des segments en base
			String viRequete = "SELECT * FROM ced_ebics_message WHERE cebm_id=:pmsg_id ";

			NamedParameterStatement selMsg = new NamedParameterStatement(this._connection, viRequete);
			//valeur
			selMsg.setInt("pmsg_id", this._traID);
			//log
			logger.info("[SQL > " + selMsg.getStatement().toString());

			//resultat
			viRes = selMsg.executeQuery();


			if (viRes.first())
			{
				viID = viRes.getInt("cebm_totsegment");
			}

			viRes.close();
			selMsg.close();

			this.EcritLogDet("GetSegmentData() OK");
			return viID;
		}
		catch (SQLException e)
		{
			this.EcritLogErr(e);
		}

		// Une erreur a eu lieu.
		throw new Ebics_Exception(
				Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, "Le chargement d'un segment de la base a \u00e9chou\u00e9");
	}

	/**
	 * Recupere les donnees d'un segment dans un fichier.
	 *
	 * @param pNumSegment numero du segment a afficher
	 * @return nom du fichier contenant les donnees.
	 * @throws Ebics_Exception
	 */
	public String GetSegmentData(int pNumSegment) throws Ebics_Exception
	{
		// Returns the temporary file holding the data of segment pNumSegment, an empty string when
		// the segment or its data link is absent, and null when no message is current.
		if (this._traID == 0)
		{
			return null;
		}

		ResultSet viRes = null;

		String fichierData = "";
		this.EcritLogDet("sql: GetSegmenDATA() R\u00e9cup\u00e9ration dans ced_segment : " + pNumSegment);
		try
		{
			//recherche des segments en base
			String viRequete = "SELECT * FROM ced_ebics_segment WHERE cebm_id=:pmsg_id AND cese_numsegment=:pseg_numsegment";
			NamedParameterStatement selSeg = new NamedParameterStatement(this._connection, viRequete);
			//valeur
			selSeg.setInt("pmsg_id", this._traID);
			selSeg.setInt("pseg_numsegment", pNumSegment);
			//log
			logger.info("[SQL > " + selSeg.getStatement().toString());
			//requete
			viRes = selSeg.executeQuery();
			//log
			logger.info("sql: -> " + (viRes == null ? "(null)" : "ok"));

			//chargement des segments
			if (viRes.first())
			{
				//extraction au fichier des parties extractibles.
				int viID = 0;
				viID = viRes.getInt("cebd_iddata");

				if (viID != 0)
				{
					fichierData = this.GetSegmentDataToFichier(viID);
				}
			}

			viRes.close();
			selSeg.close();

			this.EcritLogDet("sql: GetSegmentData file = "+fichierData);
			return fichierData;
		}
		catch (SQLException e)
		{
			this.EcritLogErr(e);
	    }
		catch (IOException e)
		{
			this.EcritLogErr(e);
		}

		// Une erreur a eu lieu.
		throw new Ebics_Exception(
				Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, "Le chargement d'un segment de la base a \u00e9chou\u00e9");

	}
	/**
	 * Recupere l'identifiant d'un segment.
	 *
	 * @param pNumSegment numero du segment
	 * @return identifiant du segment.
	 * @throws Ebics_Exception
	 */
	public int GetSegmentId(String pNumSegment) throws Ebics_Exception
	{
		// Maps a segment number, passed as text, to its cese_id within the current message; 0 when
		// nothing matches.
		if (this._traID == 0)
		{
			return 0;
		}

		ResultSet viRes = null;
		int viID = 0;
		this.EcritLogDet(" R\u00e9cup\u00e9ration dans ced_segment id : " + pNumSegment);
		try
		{
			//recherche des segments en base
			String viRequete =
							  "SELECT * " +
							  "FROM ced_ebics_segment " +
							  "WHERE cebm_id =:pmsg_id " +
							  "AND cese_numsegment =:pseg_numsegment";
			NamedParameterStatement selSeg = new NamedParameterStatement(this._connection, viRequete);
			//valeur
			selSeg.setInt("pmsg_id", this._traID);
			selSeg.setString("pseg_numsegment", pNumSegment);
			//log
			logger.info("[SQL > " + selSeg.getStatement().toString());
			//requete
			viRes = selSeg.executeQuery();

			//chargement des segments
			if (viRes.first())
			{
				viID = viRes.getInt("cese_id");
			}

			viRes.close();
			selSeg.close();

			this.EcritLogDet("GetSegmentId() OK");
			return viID;
		}
		catch (SQLException e)
		{
			this.EcritLogErr(e);
		}

		// Une erreur a eu lieu.
		throw new Ebics_Exception(
				Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, "Le chargement d'un segment de la base a \u00e9chou\u00e9");
	}

	/**
	 * Acquitte les tickets des releves
	 */
	public Object[] UpdateRLVticket(Ebics_ClientManager pClientManager, EbicsContext pContext, int msgID, int cab_id, int cus_id, String pcbn_code)
		throws KeyManagementException, NoSuchAlgorithmException, Ebics_Exception, MalformedURLException, ServiceException
	{
		// Acknowledges the statement tickets listed in cebm_transactionkey of an in-progress
		// message and returns the acknowledgment result extended with a trailing ticket count.
		String ListCTI_ID = "";
		int ModeTest = 0;
		Object[] ResultAck = null;
		logger.info("sql: Update Tickets");
		try
		{
			// Recherche les ID tickets en bdd et test de non revente du message (mode test)
			String viRequeteSelect =
							  "SELECT cebm_transactionkey, cebm_test " +
							  "FROM ced_ebics_message " +
							  "WHERE cebm_id =:pmsg_id " +
							  "AND cebm_etat =:pmsg_etat";
			NamedParameterStatement selMsg = new NamedParameterStatement(this._connection, viRequeteSelect);
			selMsg.setInt("pmsg_id", msgID);
			selMsg.setString("pmsg_etat", enumEtatTransaction.TRANSACTION_EN_COURS.GetValue());
			// Log
			this.EcritLogInf("[SQL > " + selMsg.getStatement().toString());

			// Execution de la requete.
			ResultSet viRes = selMsg.executeQuery();
			if (viRes.first())
			{
				ListCTI_ID = viRes.getString("cebm_transactionkey");
				// A null column and the literal text null both count as having no tickets.
				if(ListCTI_ID==null || ListCTI_ID.compareToIgnoreCase("null")==0)
				{
					ListCTI_ID = "";
				}

				ModeTest = viRes.getInt("cebm_test");
			}

			viRes.close();
			selMsg.close();
		}
		catch (SQLException e)
		{
			// If this read fails, the list stays empty and ModeTest stays 0, so the method returns
			// null below.
			logger.log(Level.FATAL, e);
		}

		//On verifie pour les releves que le message n'est pas termine pour mise a jour.
		if (ModeTest != 1) // Mode production.
		{
			// Only cebm_test equal to 1 counts as test mode; any other value goes through the real
			// acknowledgment.
			logger.info("cab_id :" + cab_id + ", ListCTI_ID: " + ListCTI_ID + ", cbn_code: " + pcbn_code);
			// Without tickets nothing is acknowledged and null is returned instead of an array.
			if (ListCTI_ID.length() <= 0)
			{
				//log
				logger.info("Pas de ticket \u00e0 acquitter");
				return null;
			}

			//appel de la cinematique
			Ebics_RlvManager viRlvManager = new Ebics_RlvManager(pClientManager, pContext);
			// The ticket list is passed as stored, and the manager's current _traID is passed as
			// text.
			ResultAck = viRlvManager.AcquitteRlv(cab_id, cus_id, ListCTI_ID, Integer.toString(this.getTRA_ID()));
		}
		else
		{
			// Mode test.
			ResultAck = new Object[3];
			// Test mode builds a fixed three-element result, code 0, the text (Mode TEST) and an
			// empty string, without calling Ebics_RlvManager.
			ResultAck[0] = 0;
			ResultAck[1] = "(Mode TEST)";
			ResultAck[2] = "";
		}

		//log
		this.EcritLogInf("MAJ des tickets pour les relev\u00e9s envoy\u00e9s");
		// The returned array is one longer than the acknowledgment result, and its last slot holds
		// the ticket count.
		Object[] rtnData = new Object[ResultAck.length + 1];

		int iObj = 0;
		for (; iObj < ResultAck.length; iObj++)
		{
			rtnData[iObj] = ResultAck[iObj];
		}
		if (ListCTI_ID.length() > 0)
		{
			// Counts commas plus one, so 12,15,20 gives 3; an empty list gives 0, in test mode as
			// well.
			int nbTicket = 0;
			if (ListCTI_ID != null && ListCTI_ID.trim().length() > 0)
			{
				nbTicket = 1;
				for (char c : ListCTI_ID.toCharArray())
				{
					if (c == ',')
						nbTicket++;
				}
			}
			rtnData[iObj] = new Integer(nbTicket);
		}
		else
		{
			rtnData[iObj] = new Integer(0);
		}

		return rtnData;
	}

	/**
	 * Crée un HAC step .
	 * @return ticket ID
	 * @throws Ebics_Exception Exception.
	 */
	public long CreerHACStep(int msgId, Ebics_HACAction action, Ebics_HACReasonCode reasonCode, boolean addFinalStep)
		throws Ebics_Exception
	{
		// Inserts one HAC step in state 2 for message msgId and returns its generated id, or -1
		// when no key comes back; with addFinalStep a second ORDER_HAC_FINAL step with an empty
		// reason is inserted, whose id is not returned.
		long stepID = -1;
		int viRes = 0;
		try
		{
			// ecriture en base
			String viRequete =
							  "INSERT INTO ced_ebics_hac_step (CEBM_ID,CEHS_DTCREATION, CEHS_ETAPE,CEHS_RAISONCODE, CEHS_ETAT) " +
							  "VALUES (:pcebm_id,:pcehs_dtcreation, :pcehs_etape,:pcehs_raison, 2)";
			NamedParameterStatement insStep =
							new NamedParameterStatement(this._connection, viRequete, Statement.RETURN_GENERATED_KEYS);

			// Valeur
			insStep.setInt("pcebm_id", msgId);
			insStep.setString("pcehs_dtcreation", Ebics_Date.DateGMTEbics());
			insStep.setString("pcehs_etape", action.toString());
			insStep.setString("pcehs_raison", reasonCode.toString());

			this.EcritLogDet("[SQL > " + insStep.getStatement().toString());

			//requete
			viRes = insStep.executeUpdate();

			this.EcritLogDet("sql: -> " + viRes);

			ResultSet viResult = insStep.getStatement().getGeneratedKeys();

			if (viResult.first())
			{
				stepID = viResult.getLong(1);
			}
			else
			{
				logger.log(Level.FATAL, "Erreur lors de la cr\u00e9ation d'un enregistrement dans la table ced_ebics_hac_step");
			}

			logger.log(Level.INFO, "ced_ebics_hac_step ID: " + stepID);

			insStep.close();
			viResult.close();

			// The same INSERT text is reused; only the bound values differ.
			if(addFinalStep)
			{
				// ecriture en base
				NamedParameterStatement insStepFnl =
								new NamedParameterStatement(this._connection, viRequete, Statement.RETURN_GENERATED_KEYS);

				// Valeur
				insStepFnl.setInt("pcebm_id", msgId);
				insStepFnl.setString("pcehs_dtcreation", Ebics_Date.DateGMTEbics());
				insStepFnl.setString("pcehs_etape", Ebics_HACAction.ORDER_HAC_FINAL.toString());
				insStepFnl.setString("pcehs_raison", "");

				this.EcritLogDet("[SQL > " + insStepFnl.getStatement().toString());

				//requete
				viRes = insStepFnl.executeUpdate();
			}

			// Retourne le numero unique de la requete
			return stepID;
		}
		catch (SQLException e)
		{
			this.EcritLogErr(e);
		}

		// Une erreur a eu lieu.
		throw new Ebics_Exception(
				Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, "la cr\u00e9ation du HAC Step dans la base a \u00e9chou\u00e9e");
	}

  /***************************************************************************
   * Creation de l'historique HAC
   ***************************************************************************
   * @param idFileHac
   * @param msgID
   * @throws Ebics_Exception
   ***************************************************************************/
  public void CreerHistoHAC(int idFileHac, int msgID)
  		throws Ebics_Exception
  {
		// Writes a HAC history row for file idFileHac and message msgID, then links it to every
		// step id in _ListTicketID, all inside one explicit database transaction.
		int viRes = 0;

		/**ecriture historique du HAC*/
		this.EcritLogDet("sql: stocker Histo HAC");

		Statement viquery = null;
		try
    {
			viquery = this._connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
																																			 ResultSet.CONCUR_READ_ONLY);
			// START TRANSACTION on this plain statement opens the transaction, and COMMIT or
			// ROLLBACK on the same statement closes it, so either both inserts stay or neither
			// does.
			viquery.executeUpdate("START TRANSACTION");

	    String viRequete =
							"INSERT INTO ced_ebics_hac_histo (cehh_dtcreation,cehh_file, cebm_id) " +
							"VALUES (:pcehh_dtcreation,:pcehh_file,:pcebm_id)";

	    // INSERT Historique du HAC
	    NamedParameterStatement insHac =
	    				        new NamedParameterStatement(this._connection, viRequete, Statement.RETURN_GENERATED_KEYS);

	    // Valeur file HAC
	    insHac.setInt("pcehh_file", idFileHac);
	    insHac.setInt("pcebm_id", msgID);
	    insHac.setString("pcehh_dtcreation",Ebics_Date.DateGMTBase());

	    this.EcritLogDet("[SQL > " + insHac.getStatement().toString());

	    //requete
	    viRes = insHac.executeUpdate();

	    this.EcritLogDet("sql: -> " + viRes);

	    ResultSet viResult = insHac.getStatement().getGeneratedKeys();

	    long HitID = 0;

	    if (viResult.first())
	    {
	    	HitID = viResult.getLong(1);
	    }

	    logger.log(Level.INFO, "HISTOID: " + HitID);

	    insHac.close();
	    viResult.close();

	    /***************************************************************************************/
	    /**ecriture asscociatif historique-step*/
	    /***************************************************************************************/
	    /**Recuperations les ID de la liste des HAC step*/
	    String listHACID = this._ListTicketID.toString();
	    // Same bracket stripping as RecupereDataHAC, [3, 7] becoming 3, 7; RecupererHAC must have
	    // filled the list before this call.
	    listHACID = listHACID.substring(1, listHACID.length() - 1);

	    // INSERT ... SELECT links only ids that exist in ced_ebics_hac_step, each paired with the
	    // new history id.
	    viRequete =
							"INSERT INTO ced_ebics_hac_step_histo(CEHH_ID,CEHS_ID) " +
							"SELECT :p_cehh_id, cehs_id FROM ced_ebics_hac_step WHERE CEHS_ID in (" + listHACID + ")";

	    //INSERT Histo-Step
	    NamedParameterStatement insHst =
	    				             new NamedParameterStatement(this._connection, viRequete, Statement.NO_GENERATED_KEYS);

	    // Valeur file Histo HAC
	    insHst.setLong("p_cehh_id", HitID);
	    this.EcritLogDet("[SQL > " + insHst.getStatement().toString());

	    //requete
	    viRes = insHst.executeUpdate();
	    insHst.close();
	    viResult.close();

	    viquery.executeUpdate("COMMIT");
	    viquery.close();
    }
    catch (SQLException e)
    {
    	this.EcritLogErr(e);
    	// Rollback is attempted only if the statement was created; its own failure is logged and
    	// the original error is still reported as an Ebics_Exception.
    	if (viquery != null)
    	{
    		try
    		{
    			viquery.executeUpdate("ROLLBACK");
    			viquery.close();
    		}
    		catch (SQLException ex)
    		{
    			this.EcritLogErr(ex);
    		}
    	}
			throw new Ebics_Exception(
					Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, "la cr\u00e9ation de l'historique de HAC dans la base a \u00e9chou\u00e9e");
    }
  }

	/**
	 * Acquitte les HAC Step
	 */
	public boolean UpdateHACStep(int msgID)
	{

		// Reads the step id list from cebm_transactionkey of an in-progress message and sets
		// CEHS_ETAT to 1 for those steps; nothing changes when the list is null or empty, and true
		// is returned in every case.
		String ListCEHS_ID = "";

		try
		{
			// Recherche les ID tickets en bdd et test de non revente du message (mode test)
			String viRequeteSelect =
						"SELECT cebm_transactionkey FROM ced_ebics_message " +
						"WHERE cebm_id =:pmsg_id " +
						"AND cebm_etat =:pmsg_etat";

			NamedParameterStatement selMsg = new NamedParameterStatement(this._connection, viRequeteSelect);
			selMsg.setInt("pmsg_id", msgID);
			selMsg.setString("pmsg_etat", enumEtatTransaction.TRANSACTION_EN_COURS.GetValue());
			// Log
			this.EcritLogInf("[SQL > " + selMsg.getStatement().toString());

			// Execution de la requete.
			ResultSet viRes = selMsg.executeQuery();

			if (viRes.first())
			{
				ListCEHS_ID = viRes.getString("cebm_transactionkey");
			}

			viRes.close();
			selMsg.close();
		}
		catch (SQLException e)
		{
			logger.log(Level.FATAL, e);
		}

		if(ListCEHS_ID != null && !ListCEHS_ID.isEmpty())
		{
			//log
			this.EcritLogInf("Flag des HAC step");
			int viRess = 0;
			try
			{
					//ecriture en base
					String viRequete =
							"UPDATE CED_EBICS_HAC_STEP SET CEHS_ETAT = 1 " +
							"WHERE CEHS_ID in (" + ListCEHS_ID + ")";

					//parametres
					NamedParameterStatement updtck = new NamedParameterStatement(this._connection, viRequete);

					//log
					this.EcritLogInf("[SQL > " + updtck.getStatement().toString());
					//requete
					viRess = updtck.executeUpdate();
					//log
					this.EcritLogDet("Execution requete OK");
					updtck.close();
			}
			catch (SQLException e)
			{
				logger.log(Level.FATAL, e);
			}
			this.EcritLogInf("Update HAC Step Termin\u00e9");
		}

		return true;
	}


	/**
	 * Acquitte les tickets des releves
	 */
	public boolean UpdateRLVticket(int msgID)
	{
		// Marks the tickets listed in cebm_transactionkey as retrieved, CTI_ETAT 1 with the
		// current GMT time, unless the message is in test mode; clears _transaction first.
		String ListCTI_ID = "";
		int ModeTest = 0;
		try
		{
			_transaction = null;

			// Recherche les ID tickets en bdd et test de non revente du message (mode test)
			String viRequeteSelect =
							  "SELECT cebm_transactionkey,cebm_test " +
							  "FROM ced_ebics_message " +
							  "WHERE cebm_id =:pmsg_id " +
							  "AND cebm_etat =:pmsg_etat";
			NamedParameterStatement selMsg = new NamedParameterStatement(this._connection, viRequeteSelect);
			selMsg.setInt("pmsg_id", msgID);
			selMsg.setString("pmsg_etat", enumEtatTransaction.TRANSACTION_EN_COURS.GetValue());
			// Log
			this.EcritLogInf("[SQL > " + selMsg.getStatement().toString());
			// Execution de la requete.
			ResultSet viRes = selMsg.executeQuery();

			if (viRes.first())
			{
				ListCTI_ID = viRes.getString("cebm_transactionkey");
				ModeTest = viRes.getInt("cebm_test");
			}

			viRes.close();
			selMsg.close();
		}
		catch (SQLException e)
		{
			logger.log(Level.FATAL, e);
		}

		// A failed read leaves ModeTest 0 and the list empty, so the update still runs and matches
		// no ticket.
		if(ModeTest != 1)
		{

		//log
		this.EcritLogInf("Update les ticket pour les rlv si mode non test");
		int viRess = 0;
		try
		{
				//ecriture en base
				String viRequete =
						"UPDATE CED_TICKET SET CTI_ETAT = 1 , CTI_DTRECUP =:P_DTRECUP " +
						"WHERE FIND_IN_SET(CTI_ID, REPLACE(:pCTI_ID, ' ', '')) > 0";

				//parametres
				NamedParameterStatement updtck = new NamedParameterStatement(this._connection, viRequete);
				updtck.setString("pCTI_ID", ListCTI_ID);
				updtck.setString("P_DTRECUP",Ebics_Date.DateGMTBase());
				//log
				this.EcritLogInf("[SQL > " + updtck.getStatement().toString());
				//requete
				viRess = updtck.executeUpdate();
				//log
				this.EcritLogDet("Execution requete OK");
				updtck.close();
		}
		catch (SQLException e)
		{
			logger.log(Level.FATAL, e);
		}

		}
		this.EcritLogInf("Update pour ack releve Termin\u00e9");
		return true;
	}

	/**
	 * Assemble les fichiers data en base (decodes du base64), et les concatene dans un unique fichier.
	 *
	 * @return nom du fichier contenant les datas.
	 */
	public String ConcatSegment() throws Ebics_Exception
	{
		// Rebuilds the whole payload of the current message: counts the data rows linked to its
		// segments, then appends each one, Base64-decoded, to one new file in segment order and
		// returns that file's name.
		ResultSet viRes = null;
		String viNomFichier = "";
		FileOutputStream viFile = null;
		int NbDatafile = 0;
		this.EcritLogDet("ConcatSegment() extraction des data de la table ced_data");
		try
		{
			String viRequete = "SELECT COUNT(cebd_id) FROM ced_ebics_data ";
			viRequete += "INNER JOIN ced_ebics_segment ON (ced_ebics_segment.cebd_iddata = ced_ebics_data.cebd_id) ";
			viRequete += "WHERE cebm_id =:pmsg_id";
			NamedParameterStatement selEbx = new NamedParameterStatement(this._connection, viRequete);

			selEbx.setInt("pmsg_id", this._traID);
			this.EcritLogDet("[SQL > " + selEbx.getStatement().toString());
			viRes = selEbx.executeQuery();

			if (viRes.first())
			{
				// COUNT is read by position; with no linked data the loop is skipped and an empty
				// file is returned.
				NbDatafile = viRes.getInt(1);
			}

			selEbx.close();

			viNomFichier = Ebics_UtilityIO.FileCreateMess(this._config);
			viFile = new FileOutputStream(viNomFichier);

			// lire tout les fichiers data
			for (int i = 0; i < NbDatafile; i++)
			{
				// One row per query: OFFSET i over rows sorted by cese_numsegment, so with three
				// segments offsets 0, 1 and 2 yield segments 1, 2 and 3 in turn.
				viRequete = "SELECT cebd_data FROM ced_ebics_data ";
				viRequete += "INNER JOIN ced_ebics_segment ON (ced_ebics_segment.cebd_iddata = ced_ebics_data.cebd_id) ";
				viRequete += "WHERE cebm_id = :pmsg_id ";
				viRequete += "ORDER BY cese_numsegment ";
				viRequete += "LIMIT 1 OFFSET :pi ";

				NamedParameterStatement selEbxData = new NamedParameterStatement(this._connection, viRequete);

				selEbxData.setInt("pmsg_id", this._traID);
				selEbxData.setInt("pi", i);

				this.EcritLogDet("[SQL > " + selEbxData.getStatement().toString());
				viRes = selEbxData.executeQuery();

				// Parcours des enregistrement.
				viRes.beforeFirst();
				while (viRes.next())
				{
					InputStream viStream = viRes.getBinaryStream("cebd_data");
					// The decoder wraps the column stream, so data is decoded while being copied
					// in 4 KB reads instead of being loaded whole.
					InputStream decoded = java.util.Base64.getDecoder().wrap(viStream);

					byte viBuff[] = new byte[4096];
					int viTaille = decoded.read(viBuff);
					while (viTaille >= 0)
					{
						viFile.write(viBuff, 0, viTaille);
						viTaille = decoded.read(viBuff);
					}

					viStream.close();
					decoded.close();
				}

				viRes.close();
				selEbxData.close();
			}
			viFile.close();
			this.EcritLogDet("ConcatSegment() OK : " + viNomFichier);
			return viNomFichier;
		}
		catch (SQLException e)
		{
			this.EcritLogErr(e);
		}
		catch (FileNotFoundException e)
		{
			this.EcritLogErr(e);
		}
		catch (IOException e)
		{
			this.EcritLogErr(e);
		}

		// Une erreur a eu lieu : le fichier partiel est fermé et n'est pas rendu.
		try
		{
			if (viFile != null) viFile.close();
		}
		catch (IOException e)
		{
			this.EcritLogErr(e);
		}
		throw new Ebics_Exception(
				Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, "La concat\u00e9nation des segments a \u00e9chou\u00e9");
	}


  /***************************************************************************
   * Ajoute la signature de transport au message.
   * @param Msg_ID
   * @param ValueHash
   * @param SignatureVersion
   * @return
   * @throws Ebics_Exception
   ***************************************************************************/
  public boolean stockerSignature(int Msg_ID, byte[] ValueHash, String SignatureVersion)
    throws Ebics_Exception
  {
    // Stores the transport signature of message Msg_ID as hex text with type TRANSPORT_T and the
    // given version, retrying on deadlock; returns true or throws.
    int viRes = 0;
    int retries = 10;

    this.EcritLogDet("sql: stocker signature dans ced_ebics_signature");
    try
    {
      String viRequete =
              "INSERT INTO ced_ebics_signature (cebm_id, cebs_type, cebs_sign,cebs_version) " +
              "VALUES (:pmsg_id,:psig_type,:psig_sign, :pCEBS_VERSION)";

      NamedParameterStatement insSig =
              new NamedParameterStatement(this._connection,
                                                     viRequete,
                                                     Statement.RETURN_GENERATED_KEYS);
      //valeur
      insSig.setInt("pmsg_id", Msg_ID);
      insSig.setString("psig_type", TypeSignatureTransportEbics.TRANSPORT_T.getLibelle());
			insSig.setString("psig_sign", Ebics_UtilityXML.toHex(ValueHash));
			insSig.setString("pCEBS_VERSION",SignatureVersion);


      //log
      this.EcritLogDet("[SQL > " + insSig.getStatement().toString());

      // Error code 1213, which the code treats as a deadlock, waits 200 to 399 ms and retries.
      // Catches happen with retries at 10, 9, ... 0, so the eleventh consecutive deadlock is
      // rethrown; any other SQL error is rethrown at once.
      boolean viFin = false;
			do
			{
				try
				{
					viRes = insSig.executeUpdate();
		      viFin = true;
				}
				catch (SQLException sqlex)
				{
					switch (sqlex.getErrorCode())
					{
					case 1213:
						this.EcritLogErr("DeadLock catch. Retry in few seconds...");

						if (retries == 0)
						{
							throw sqlex;
						}

						//attente
						try
						{
							Thread.sleep((long)(200 + new Random().nextInt(200)));
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						break;
					default:
						throw sqlex;
					}

				}
			}
			while ((retries-- > 0) && (viFin == false));

      //log
      this.EcritLogDet("sql: -> " + viRes);

      // The generated signature id is only logged.
      ResultSet viResult = insSig.getStatement().getGeneratedKeys();

      //id
      int signID = 0;
      if (viResult.first())
      {
        signID = viResult.getInt(1);
      }

      logger.log(Level.INFO, "signatureID: " + signID);

      insSig.close();
      viResult.close();
			return true;
    }
    catch (SQLException e)
    {
      this.EcritLogErr(e);
      //erreur
      throw new Ebics_Exception(
              Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR,
              "la cr\u00e9ation du message dans la base a \u00e9chou\u00e9");
    }
  }



	/***************************************************************************
   * Ajoute la signature d'un utilisateur au message.
   * @param Msg_ID
   * @param ValueHash
   * @param cus_id
   * @param SignatureVersion
   * @return
   * @throws Ebics_Exception
   ***************************************************************************/
  public boolean stockerSignature(int Msg_ID, byte[] ValueHash, int cus_id, String SignatureVersion)
    throws Ebics_Exception
  {
    // Same as the transport overload, but typed TRANSPORT_TS and tied to the signing user cus_id.
    String viRequete = "";

    int signID = 0;
    int retries = 10;
    int rtn = 0;

    this.EcritLogDet("sql: stocker signature dans ced_ebics_signature");
    try
    {
      viRequete =
              "INSERT INTO ced_ebics_signature ( cebm_id, cebs_type, cebs_sign, cus_id,cebs_version) " +
              " VALUES ( :pMSG_ID,:pSIG_TYPE, :pSIGN, :pCUS_ID, :pCEBS_VERSION)";

      NamedParameterStatement insSig =
              new NamedParameterStatement(this._connection,
                      viRequete,
                      Statement.RETURN_GENERATED_KEYS);
      //valeur
      insSig.setInt("pMSG_ID", Msg_ID);
      insSig.setString("pSIG_TYPE", TypeSignatureTransportEbics.TRANSPORT_TS.getLibelle());
      insSig.setString("pSIGN", Ebics_UtilityXML.toHex(ValueHash));
      insSig.setString("pCEBS_VERSION",SignatureVersion);
      insSig.setInt("pCUS_ID", cus_id);

      //log
      this.EcritLogDet("[SQL > " + insSig.getStatement().toString());

      // Same deadlock retry as in the other stockerSignature, up to eleven attempts.
      boolean viFin = false;
			do
			{
				try
				{
					rtn = insSig.executeUpdate();
		      viFin = true;
				}
				catch (SQLException sqlex)
				{
					switch (sqlex.getErrorCode())
					{
					case 1213:
						this.EcritLogErr("DeadLock catch. Retry in few seconds...");

						if (retries == 0)
						{
							throw sqlex;
						}

						//attente
						try
						{
							Thread.sleep((long)(200 + new Random().nextInt(200)));
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						break;
					default:
						throw sqlex;
					}

				}
			}
			while ((retries-- > 0) && (viFin == false));

      //log
      this.EcritLogDet("sql: -> " + rtn);

      ResultSet result = insSig.getStatement().getGeneratedKeys();

      if (result.first())
      {
        signID = result.getInt(1);
      }

      logger.log(Level.INFO, "dd"+signID);

      result.close();
      insSig.close();

      return true;
    }
    catch (SQLException e)
    {
        this.EcritLogErr(e);
        //erreur
        throw new Ebics_Exception(
                Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR,
                "la cr\u00e9ation du message dans la base a \u00e9chou\u00e9");
    }
  }

	/***************************************************************************
   * Récupère la signature d'un message.
   * @param Msg_ID Id du message
   * @return signature
   * @throws Ebics_Exception
   ***************************************************************************/
  public UserSignatureInfo RecupererSignature(int Msg_ID)
    throws Ebics_Exception
  {
		// Returns the first row the signature query yields; an empty list becomes an internal
		// Ebics_Exception.
		List<UserSignatureInfo> signatureList = this.RecupererSignatures(Msg_ID);

		if(signatureList.size() > 0)
		{
			return signatureList.get(0);
		}

		//erreur
		throw new Ebics_Exception(
						Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR,
						"La r\u00e9cup\u00e9ration de la signature du message en base a \u00e9chou\u00e9e");
  }


		/***************************************************************************
     * Récupère les signatures d'un message.
     * @param Msg_ID Id du message
     * @return liste des signatures
     * @throws Ebics_Exception
     ***************************************************************************/
    public List<UserSignatureInfo> RecupererSignatures(int Msg_ID)
      throws Ebics_Exception
    {
    	// Collects every signature of message Msg_ID in query order, decoding the stored hex back
    	// to bytes.
    	List<UserSignatureInfo> signatureInfoList = new ArrayList<UserSignatureInfo>();

      this.EcritLogDet("R\u00e9cup\u00e8rer le(s) signature(s) dans ced_ebics_signature");
      try
      {
      	// The LEFT JOINs keep signatures without a user, such as those stored by the transport
      	// overload, with null user and partner ids.
      	NamedParameterStatement selSig = new NamedParameterStatement(this._connection,
      									"SELECT ces.cebs_sign, ces.CEBS_VERSION,ces.cus_id, cus.cus_userid, cabo.cab_contrat " +
      									"FROM ced_ebics_signature AS ces " +
      									"LEFT JOIN ced_user AS cus ON ces.cus_id = cus.cus_id " +
      									"LEFT JOIN ced_abonnement AS cabo ON cus.cab_id = cabo.cab_id " +
      									"WHERE ces.cebm_id =:pmsg_id");
        //valeur
        selSig.setInt("pmsg_id", Msg_ID);

        ResultSet result = selSig.executeQuery();

        result.last();
        result.beforeFirst();

        while(result.next())
        {
        	UserSignatureInfo signatureInfo = new UserSignatureInfo();

        	signatureInfo.setSignature(Ebics_UtilityXML.fromHex(result.getString("cebs_sign")));

        	signatureInfo.setUserID(result.getString("cus_userid"));
        	signatureInfo.setPartnerID(result.getString("cab_contrat"));
        	signatureInfo.setSignatureVersion(result.getString("CEBS_VERSION"));

        	signatureInfoList.add(signatureInfo);
        }

        result.close();
        selSig.close();

        //OK
        return signatureInfoList;
      }
      catch (SQLException e)
      {
        this.EcritLogErr(e);
      }

      //erreur
      throw new Ebics_Exception(
              Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR,
              "la r\u00e9cup\u00e9ration des signatures rattach\u00e9es au message dans la base a \u00e9chou\u00e9e");
    }


  /**
   * Ajoute un message.
   *
   * @param Client Identite du client
   * @param transaction objet ebics total conteanat l'ensemble des info de transaction
   * @param orderType
   * @return si l'insertion s'est bien deroulee
   */
	public boolean CreerTransaction(Ebics_ClientManager Client,
			Ebics_Transaction transaction, String orderType,
			String csetype, long taille, String FileFormat, String viOrderID, String OrderAtt, String CounTryCode, String Product, Ebics_Version pEbicsVersion,String pIpFrom)
	throws Ebics_Exception
	{
		// Inserts a new in-progress message row with file format, order id and attribute, country
		// code, product, version and client address, then keeps its generated id in _traID and
		// csetype in _cse_type for the calls that follow.
		String viRequete;
		int viRes = 0;

		int retries = 10;
		this.EcritLogDet("sql: CreerTransaction()"
						+ " Ajout d'un enregistrement dans ced_ebics_message");
		try
		{
			//ecriture en base
			viRequete =
					  "INSERT INTO ced_ebics_message (cus_id, cse_type, cebm_ordertype,cebm_etat, " +
					  "cebm_datefirstrequest, cebm_datelastresponse, cebm_fileformat, cebm_test, " +
					  "cebm_transactionid,cebm_transactionkey,cebm_totsegment,cebm_datelastsegment,cebm_taillefichier " +
					  ", cebm_orderid , cebm_orderattribut , cebm_countrycode, CEBM_PRODUCT,CEBM_VERSION,CEBM_DATEGDY,CEBM_IPADR) " +
					  " VALUES ( :pusr_id,:pcsetype, :pmsg_ordertype,:pmsg_etat,:pmsg_datefirstrequest,:pmsg_datelastresponse," +
					  ":pFileFormat,:pmsg_test,:ptra_transctionid,:ptra_transactionkey,:ptra_totsegment,:ptra_datelastsegment,:ptra_taillefichier " +
					  ", :pmsgorderid, :pmsg_orderatribut ,:pmsg_countrycode, :pmsg_product, :pmsg_version, fe_encode_gdy_from_gmt(:pmsg_datedgy),:p_ipdr)";

			NamedParameterStatement insMsg = new NamedParameterStatement(
							this._connection, viRequete, Statement.RETURN_GENERATED_KEYS);

			//verification des parametres
			if (Client.getUSR_ID() > 0)
			{
				insMsg.setInt("pusr_id", Client.getUSR_ID());
			}
			else
			{
				insMsg.setNull("pusr_id", java.sql.Types.INTEGER);
			}

			// Set du type.
			if(csetype==null || csetype.equalsIgnoreCase(""))
			{
				insMsg.setNull("pcsetype", java.sql.Types.VARCHAR);
			}
			else
			{
				insMsg.setString("pcsetype", csetype);
			}

			insMsg.setString("pmsg_ordertype", orderType);
			insMsg.setString("pmsg_etat", enumEtatTransaction.TRANSACTION_EN_COURS.GetValue());
			insMsg.setString("pmsg_datefirstrequest", Ebics_Date.DateGMTBase());
			insMsg.setString("pmsg_datedgy", Ebics_Date.DateGMTBase());// Date systeme de l'enregistrement
			// The last response stamp starts from DateGMTZeroBase rather than the current time;
			// the UpdateMessage variants overwrite it.
			insMsg.setString("pmsg_datelastresponse", Ebics_Date.DateGMTZeroBase());
			insMsg.setString("ptra_transctionid", transaction.getTransactionID());
			// The transaction key is stored as hex text.
			insMsg.setString("ptra_transactionkey", Ebics_UtilityXML.toHex(transaction.getTransactionKey()));
			insMsg.setString("ptra_totsegment", Integer.toString(transaction.getNbrSegmentAttendu()));
			insMsg.setString("ptra_datelastsegment", Ebics_Date.DateGMTBase());
			insMsg.setString("pFileFormat", FileFormat);
			insMsg.setInt("pmsg_test", transaction.getTransactionTest());
			insMsg.setString("pmsgorderid", viOrderID);
			insMsg.setString("pmsg_orderatribut", OrderAtt);
			insMsg.setString("pmsg_countrycode", CounTryCode);
			insMsg.setString("pmsg_product", Product);
			insMsg.setString("pmsg_version",pEbicsVersion.getVersion());
			insMsg.setLong("ptra_taillefichier", taille);
			// The address is cut to its first 63 characters: a 70-character value keeps 63, a
			// shorter one is kept whole.
			insMsg.setString("p_ipdr", pIpFrom.substring(0,pIpFrom.length()>63?63:pIpFrom.length()));

			//log
			this.EcritLogDet("[SQL > " + insMsg.getStatement().toString());

			// Deadlock retry as in stockerSignature: up to eleven attempts before the error is
			// rethrown.
			boolean viFin = false;
			do
			{

				try
				{
					viRes = insMsg.executeUpdate();
		      viFin = true;
				}
				catch (SQLException sqlex)
				{
					switch (sqlex.getErrorCode())
					{
					case 1213:
						this.EcritLogErr("DeadLock catch. Retry in few seconds...");

						if (retries == 0)
						{
							throw sqlex;
						}

						//attente
						try
						{
							Thread.sleep((long)(200 + new Random().nextInt(200)));
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						break;
					default:
						throw sqlex;
					}

				}
			}
			while ((retries-- > 0) && (viFin == false));


			// Recuperation du nouvel ID.
			ResultSet viResult = insMsg.getStatement().getGeneratedKeys();

			// If no key comes back, _traID keeps its earlier value.
			if (viResult.first())
			{
				this._traID = viResult.getInt(1);
			}

			this._cse_type= csetype;
			//liberation des ressources
			viResult.close();
			insMsg.close();
			//log
			this.EcritLogDet("CreerTransaction() OK");
			this.EcritLogDet("traID : " + Integer.toString(this._traID));
			return true;
		}
		catch (SQLException e)
		{
			this.EcritLogErr(e);
		}

		// Si on arrive ici, c'est qu'une erreur est survenu.
		throw new Ebics_Exception(
				Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, "la cr\u00e9ation du message dans la base a \u00e9chou\u00e9");
	}

	/**
   * Ajoute un message.
   *
   * @param Client Identite du client
   * @param transaction objet ebics total conteanat l'ensemble des info de transaction
   * @param orderType
   * @return si l'insertion s'est bien déroulée
   */
  public boolean CreerTransaction(Ebics_ClientManager Client,
  		Ebics_Transaction transaction, String orderType, String orderID, String csetype, long taille, Ebics_BTFOrderParams orderParamsInfo, String Product, Ebics_Version pEbicsVersion)
      throws Ebics_Exception
  {
    // Variant for orders with BTF parameters: stores the order id, the BTF parameter XML and the
    // signature flag instead of file format, attribute, country code and address.
    String viRequete;

    int viRes = 0;

    int retries = 10;

    this.EcritLogDet("sql: CreerTransaction()" +
    								 " Ajout d'un enregistrement dans ced_ebics_message");

    try
    {
      //ecriture en base
      viRequete =
							  "INSERT INTO ced_ebics_message (cus_id, cse_type, cebm_ordertype,cebm_orderid,cebm_etat, " +
							  "cebm_datefirstrequest, cebm_datelastresponse,CEBM_BTF, cebm_test, " +
							  "cebm_transactionid,cebm_transactionkey,cebm_totsegment,cebm_datelastsegment,cebm_taillefichier , " +
							  "CEBM_PRODUCT,CEBM_VERSION, CEBM_SIGNATUREFLAG,CEBM_DATEGDY) " +
							  " VALUES ( :pusr_id,:pcsetype, :pmsg_ordertype,:porderid,:pmsg_etat,:pmsg_datefirstrequest,:pmsg_datelastresponse," +
							  ":pBTF,:pmsg_test,:ptra_transctionid,:ptra_transactionkey,:ptra_totsegment,:ptra_datelastsegment,:ptra_taillefichier , " +
							  ":pmsg_product, :pmsg_version, :pmsg_signatureflag, fe_encode_gdy_from_gmt(:pmsg_datedgy) )";

      //parametres
      NamedParameterStatement insMsg = new NamedParameterStatement(
          														this._connection, viRequete, Statement.RETURN_GENERATED_KEYS);

      //verification des parametres
      if (Client.getUSR_ID() > 0)
      {
        insMsg.setInt("pusr_id", Client.getUSR_ID());
      }
      else
      {
        insMsg.setNull("pusr_id", java.sql.Types.INTEGER);
      }


      // Set du type.
      if(csetype==null || csetype.equalsIgnoreCase(""))
			{
        insMsg.setNull("pcsetype", java.sql.Types.VARCHAR);
			}
			else
			{
				insMsg.setString("pcsetype", csetype);
			}

      insMsg.setString("pmsg_ordertype", orderType);
      insMsg.setString("porderid", orderID);
      insMsg.setString("pmsg_etat", enumEtatTransaction.TRANSACTION_EN_COURS.GetValue());
      insMsg.setString("pmsg_datefirstrequest", Ebics_Date.DateGMTBase());
      insMsg.setString("pmsg_datedgy", Ebics_Date.DateGMTBase());//Date systeme de l'enregistrement
      insMsg.setString("pmsg_datelastresponse", Ebics_Date.DateGMTZeroBase());
      insMsg.setString("ptra_transctionid", transaction.getTransactionID());
			insMsg.setString("ptra_transactionkey", Ebics_UtilityXML.toHex(transaction.getTransactionKey()));
      insMsg.setString("ptra_totsegment", Integer.toString(transaction.getNbrSegmentAttendu()));
      insMsg.setString("ptra_datelastsegment", Ebics_Date.DateGMTBase());
      // A null parameter object stores an empty string.
      insMsg.setString("pBTF", orderParamsInfo!=null?orderParamsInfo.getOrderParamsXml():"");
      insMsg.setInt("pmsg_test", transaction.getTransactionTest());
      insMsg.setString("pmsg_product", Product);
			insMsg.setString("pmsg_version",pEbicsVersion.getVersion());
			insMsg.setInt("pmsg_signatureflag", transaction.get_SignatureFlag());
			insMsg.setLong("ptra_taillefichier", taille);

      //log
      this.EcritLogDet("[SQL > " + insMsg.getStatement().toString());

      boolean viFin = false;
			do
			{

				try
				{
					viRes = insMsg.executeUpdate();
		      viFin = true;
				}
				catch (SQLException sqlex)
				{
					switch (sqlex.getErrorCode())
					{
					case 1213:
						this.EcritLogErr("DeadLock catch. Retry in few seconds...");

						if (retries == 0)
						{
							throw sqlex;
						}

						//attente
						try
						{
							Thread.sleep((long)(200 + new Random().nextInt(200)));
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						break;
					default:
						throw sqlex;
					}

				}
			}
			while ((retries-- > 0) && (viFin == false));


      //Récupération du nouvel ID.
      ResultSet viResult = insMsg.getStatement().getGeneratedKeys();

      if (viResult.first())
      {
        this._traID = viResult.getInt(1);
      }

			// Set even when csetype was stored as NULL, so _cse_type may hold an empty string or
			// null.
			this._cse_type= csetype;

      //libération des ressources
      viResult.close();
      insMsg.close();
      //log
      this.EcritLogDet("CreerTransaction() OK");
      this.EcritLogDet("traID : " + Integer.toString(this._traID));
      return true;
    }
    catch (SQLException e)
    {
      this.EcritLogErr(e);
    }

    //Si on arrive ici, c'est qu'une erreur est survenu.
    throw new Ebics_Exception(
        Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR,
        "la cr\u00e9ation du message dans la base a \u00e9chou\u00e9");
  }

	/**
   * Ajoute un message.
   *
   * @param Client Identite du client
   * @param transaction objet ebics total conteanat l'ensemble des info de transaction
   * @param orderType
   * @return si l'insertion s'est bien déroulée
   */
  public boolean CreerTransaction(Ebics_ClientManager Client,
  		Ebics_Transaction transaction, String orderType, long taille, String Product, Ebics_Version pEbicsVersion)
      throws Ebics_Exception
  {
    // Minimal variant without type, order id or BTF data; it does not touch _cse_type, which keeps
    // its previous value.
    String viRequete;

    int viRes = 0;

    int retries = 10;

    this.EcritLogDet("sql: CreerTransaction()" +
    								 " Ajout d'un enregistrement dans ced_ebics_message");

    try
    {
      //ecriture en base
      viRequete =
							  "INSERT INTO ced_ebics_message (cus_id, cebm_ordertype,cebm_etat, " +
							  "cebm_datefirstrequest, cebm_datelastresponse,  " +
							  "cebm_transactionid,cebm_transactionkey,cebm_totsegment,cebm_datelastsegment,cebm_taillefichier , " +
							  "CEBM_PRODUCT,CEBM_VERSION, CEBM_SIGNATUREFLAG,CEBM_DATEGDY) " +
							  " VALUES ( :pusr_id,:pmsg_ordertype,:pmsg_etat,:pmsg_datefirstrequest,:pmsg_datelastresponse," +
							  ":ptra_transctionid,:ptra_transactionkey,:ptra_totsegment,:ptra_datelastsegment,:ptra_taillefichier , " +
							  ":pmsg_product, :pmsg_version, :pmsg_signatureflag, fe_encode_gdy_from_gmt(:pmsg_datedgy) )";

      //parametres
      NamedParameterStatement insMsg = new NamedParameterStatement(
          														this._connection, viRequete, Statement.RETURN_GENERATED_KEYS);

      //verification des parametres
      if (Client.getUSR_ID() > 0)
      {
        insMsg.setInt("pusr_id", Client.getUSR_ID());
      }
      else
      {
        insMsg.setNull("pusr_id", java.sql.Types.INTEGER);
      }

      insMsg.setString("pmsg_ordertype", orderType);
      insMsg.setString("pmsg_etat", enumEtatTransaction.TRANSACTION_EN_COURS.GetValue());
      insMsg.setString("pmsg_datefirstrequest", Ebics_Date.DateGMTBase());
      insMsg.setString("pmsg_datedgy", Ebics_Date.DateGMTBase());//Date systeme de l'enregistrement
      insMsg.setString("pmsg_datelastresponse", Ebics_Date.DateGMTZeroBase());
      insMsg.setString("ptra_transctionid", transaction.getTransactionID());
			insMsg.setString("ptra_transactionkey", Ebics_UtilityXML.toHex(transaction.getTransactionKey()));
      insMsg.setString("ptra_totsegment", Integer.toString(transaction.getNbrSegmentAttendu()));
      insMsg.setString("ptra_datelastsegment", Ebics_Date.DateGMTBase());
      insMsg.setString("pmsg_product", Product);
			insMsg.setString("pmsg_version",pEbicsVersion.getVersion());
			insMsg.setInt("pmsg_signatureflag", transaction.get_SignatureFlag());
			insMsg.setLong("ptra_taillefichier", taille);

      //log
      this.EcritLogDet("[SQL > " + insMsg.getStatement().toString());

      boolean viFin = false;
			do
			{

				try
				{
					viRes = insMsg.executeUpdate();
		      viFin = true;
				}
				catch (SQLException sqlex)
				{
					switch (sqlex.getErrorCode())
					{
					case 1213:
						this.EcritLogErr("DeadLock catch. Retry in few seconds...");

						if (retries == 0)
						{
							throw sqlex;
						}

						//attente
						try
						{
							Thread.sleep((long)(200 + new Random().nextInt(200)));
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						break;
					default:
						throw sqlex;
					}

				}
			}
			while ((retries-- > 0) && (viFin == false));


      //Récupération du nouvel ID.
      ResultSet viResult = insMsg.getStatement().getGeneratedKeys();

      if (viResult.first())
      {
        this._traID = viResult.getInt(1);
      }

      //libération des ressources
      viResult.close();
      insMsg.close();
      //log
      this.EcritLogDet("CreerTransaction() OK");
      this.EcritLogDet("traID : " + Integer.toString(this._traID));
      return true;
    }
    catch (SQLException e)
    {
      this.EcritLogErr(e);
    }

    //Si on arrive ici, c'est qu'une erreur est survenu.
    throw new Ebics_Exception(
        Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR,
        "la cr\u00e9ation du message dans la base a \u00e9chou\u00e9");
  }

  /*****************************************************************************
   * Prepare le fichier à enregistrer en base.
   * @param pNomFichier
   * @return toujours false.
   ****************************************************************************/
  public boolean PreparerUploadedFile(Ebics_ClientManager pClient, Ebics_Transaction transaction, String pNomFichier)
  {
    // Stores an outgoing file as segment data: a file below the configured size is attached to
    // segment _segID; a larger one is cut into parts of an adjusted size, the first attached to
    // _segID and each further part stored as a new segment, and the total is recorded. Returns
    // false in every case.
    try
    {

    int downloadSize = (int)this._config.getDownloadFileSize();

    File viFile = new File(pNomFichier);

    // Ajustement de la taille max d'envoi à la taille max au niveau l'OS.
    // Lignes de 76 caractères suivies du separateur de ligne de l'OS.
    int sizeCR = System.lineSeparator().length();

		logger.log(Level.INFO, "Fichier: "+(viFile.length()/1000)+","+(viFile.length()%1000)+" Ko"
							+" - "
							+" Config: "+(this._config.getDownloadFileSize()/1000)+","+(this._config.getDownloadFileSize()%1000)+" Ko");
    // Rounds the limit down to whole encoded lines of 76 characters plus the line separator:
    // 1,000,000 with a one-character separator gives 12987 × 77 = 999,999; with two characters,
    // 12820 × 78 = 999,960.
    downloadSize =
    		(int)((downloadSize / (76+sizeCR)) * (76+sizeCR));

    logger.log(Level.INFO, "Taille Max ajust\u00e9e \u00e0 l'OS : " + downloadSize);

    // The test uses the configured size, not the adjusted one, so a file between the two sizes is
    // still stored as a single segment.
    if(viFile.length() < this._config.getDownloadFileSize())
    {
      logger.log(Level.INFO, "taille du fichier inf\u00e9rieur \u00e0 la taille max d'un segment " + downloadSize);

      this.UpdateSegmentData(this._segID, pNomFichier);
    }
    else
    {
      //split
      long viSize = viFile.length();
      // Number of parts, rounded up: 2,500,000 bytes with a limit of 999,999 gives 3.
      int viBoucle = (int) StrictMath.ceil(Double.valueOf(viSize) / Double.valueOf(downloadSize));

      logger.log(Level.INFO, "nombre de segment(s) : " + viBoucle);
      logger.log(Level.INFO, "taille fichier zipper: " + viSize);

      // One temporary file name serves every part; each part is written and stored before the next
      // iteration overwrites it.
      String viNomFichierOut = Ebics_UtilityIO.FileCreateTemp(this._config, ".rlv");
      FileInputStream viInput = new FileInputStream(pNomFichier);

      for (int a = 0; a < viBoucle; a++)
      {
        logger.log(Level.INFO, "boucle nb : " + a);

        FileOutputStream viOutput = new FileOutputStream(viNomFichierOut);
        byte[] viBuff;

        if (a == viBoucle - 1)
        {
          // The last part takes the remainder: 2,500,000 − 2 × 999,999 = 500,002 bytes.
          viBuff = new byte[(int) (viSize - (downloadSize * (viBoucle - 1)))];
          viInput.read(viBuff);
        }
        else
        {
          viBuff = new byte[downloadSize];
          viInput.read(viBuff, 0, downloadSize);
        }

        viOutput.write(viBuff);
        viOutput.close();

        Ebics_Segment viSegment = new Ebics_Segment();

        viSegment._etat = Ebics_Segment.enumEtatSegment.SEGMENT_TERMINE_OK ;
        viSegment._fichierRequest = "";
        viSegment._fichierResponse = "";
        viSegment._fichierData = viNomFichierOut;
        viSegment._numSegment = a + 1;

        // CreerSegment reads this segment back through getSegment, so it must be set before the
        // call below.
        this._transaction.setSegment(viSegment);
        //cree le premier segment ou ajoute un segment
        if (a == 0)
        {
          this.UpdateSegmentData(this._segID, viNomFichierOut);
        }
        else
        {
          // Later parts become new segment rows numbered from 2.
          this.CreerSegment(a + 1);
        }
      }
      // The expected total is updated only on this split path.
      this.UpdateMessageNBSegment(this._traID, viBoucle);
    }
    }
    catch (SQLException e)
    {
      logger.log(Level.FATAL,e);
    }
    catch (FileNotFoundException e)
    {
    	logger.log(Level.FATAL,e);
    }
    catch (IOException e)
    {
    	logger.log(Level.FATAL,e);
    }
    return false;
  }


  /**
   * Ajoute un segment a un message.
   * Le numero de segment et les fichiers associes doivent etres definis.
   *
   * @return si la mise a jour a abouti.
   */
  public boolean AddSegment()
  		throws Ebics_Exception
  {
    // Stores the transaction's current segment as a new row numbered by getNbrSegmentActuel, keeps
    // its id in _segID, then updates the message state, segment count, last segment date and
    // cumulated size.
    this.EcritLogDet("sql: Ajout & mise \u00e0 jour des segments");
    try
    {
	    this._segID = this.CreerSegment(this._transaction.getNbrSegmentActuel());

			String viRequete = "UPDATE ced_ebics_message SET ";
			viRequete += "cebm_etat =:pmsg_etat, ";
			viRequete += "cebm_nbrsegment =:ptra_nbrsegment, ";
			viRequete += "cebm_datelastsegment =:ptra_datelastsegment, ";
			// cebm_taillefichier grows by _tailleSegment, the length CreerDataSegment recorded
			// while CreerSegment stored the segment's files, which is why the segment is created
			// first.
			viRequete += "cebm_taillefichier = cebm_taillefichier + :ptra_taillefichier ";
			viRequete += "WHERE cebm_id =:pmsg_id";

	    NamedParameterStatement updMsg = new NamedParameterStatement(this._connection, viRequete);

	    updMsg.setString("pmsg_etat", enumEtatTransaction.TRANSACTION_EN_COURS.GetValue());
	    updMsg.setInt("ptra_nbrsegment", this._transaction.getNbrSegmentActuel());
	    updMsg.setString("ptra_datelastsegment", Ebics_Date.DateGMTBase());
	    updMsg.setInt("ptra_taillefichier", this._tailleSegment);
	    updMsg.setInt("pmsg_id", this._traID);

	    this.EcritLogDet("[SQL > " + updMsg.getStatement().toString());

	    int iRtn = updMsg.executeUpdate();

	    this.EcritLogDet("sql: -> iRtn="+iRtn);

	    updMsg.close();

	    this.EcritLogDet("AddSegment() OK");
	    return true;
    }
    catch (SQLException e)
    {
      this.EcritLogErr(e);
    }
    catch (IOException e)
    {
    	this.EcritLogErr(e);
		}

		//Si on arrive ici, c'est qu'une erreur est survenue.
		throw new Ebics_Exception(
				Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR,
				"L'ajout d'un segment dans la base a \u00e9chou\u00e9");
  }

  /**
   * Ajoute le segment courant de la transaction a la base.
   *
   * @param Nbsegmentactuel numero du segment.
   * @return identifiant du segment cree.
   */
  private int CreerSegment(int Nbsegmentactuel) throws SQLException, IOException
  {
    // Stores each non-empty file name of the current segment as a data row, in the order request,
    // response, data, then inserts the segment row with these links (NULL where a file is absent),
    // its state and number; returns the generated id or 0.
    int viRes = 0;

    this.EcritLogDet("sql: CreerSegment() insertion d'un enregistrement dans la table ced_segment");

    Ebics_Segment viSegment = null;
    viSegment = this._transaction.getSegment();

    //traitement des fichiers
    int viIDDataRequest = 0;
    int viIDDataResponse = 0;
    int viIDData = 0;

    if (viSegment._fichierRequest != null && !viSegment._fichierRequest.isEmpty())
    {
      viIDDataRequest = this.CreerDataSegment(viSegment._fichierRequest, false);
    }
    if (viSegment._fichierResponse != null && !viSegment._fichierResponse.isEmpty())
    {
      viIDDataResponse = this.CreerDataSegment(viSegment._fichierResponse, false);
    }
    // Data is stored last, so when present its length is the one left in _tailleSegment.
    if (viSegment._fichierData != null && !viSegment._fichierData.isEmpty())
    {
      viIDData = this.CreerDataSegment(viSegment._fichierData, false);
    }

    //ecriture en base
    String viRequete = "INSERT INTO ced_ebics_segment (cebm_id, cebd_iddata, cebd_idrespxml, cebd_idrequxml, cese_etat, cese_numsegment, cese_datecreation) ";
    viRequete +=
            "VALUES ( :pmsg_id, :pdat_iddata, :pdat_idrespxml, :pdat_idrequxml, :pseg_etat, :pseg_numsegment, :pseg_datecreation)";

    //parametres
    NamedParameterStatement insMsg = new NamedParameterStatement(
            this._connection, viRequete, Statement.RETURN_GENERATED_KEYS);

    //Verification des parametres
    insMsg.setInt("pmsg_id", this._traID);
    if (viIDData != 0)
    {
      insMsg.setInt("pdat_iddata", viIDData);
    }
    else
    {
      insMsg.setNull("pdat_iddata", java.sql.Types.INTEGER);
    }

    if (viIDDataRequest != 0)
    {
      insMsg.setInt("pdat_idrequxml", viIDDataRequest);
    }
    else
    {
      insMsg.setNull("pdat_idrequxml", java.sql.Types.INTEGER);
    }
    if (viIDDataResponse != 0)
    {
      insMsg.setInt("pdat_idrespxml", viIDDataResponse);
    }
    else
    {
      insMsg.setNull("pdat_idrespxml", java.sql.Types.INTEGER);
    }

    insMsg.setString("pseg_etat", viSegment._etat.GetValue());
    insMsg.setInt("pseg_numsegment", Nbsegmentactuel);
    insMsg.setString("pseg_datecreation", Ebics_Date.DateGMTBase());

    this.EcritLogDet("[SQL > " + insMsg.getStatement().toString());
    viRes = insMsg.executeUpdate();
    this.EcritLogDet("sql: -> " + viRes);
    ResultSet viResult = insMsg.getStatement().getGeneratedKeys();
    this.EcritLogDet("keys: -> " + (viResult == null?"(null)":"ok"));

    int SegmentID =0;
    if (viResult.first())
    {
    	SegmentID = viResult.getInt(1);
    }
    this.EcritLogDet("Segment creer : id_seg="+SegmentID);
    insMsg.close();
    return SegmentID;
  }

	/**
	 * Creer un noeud data associe a un fichier.
	 *
	 * @param pNomFichier fichier à encoder.
	 * @return identifiant unique du fichier.
	 * @throws SQLException
	 * @throws IOException
	 */
	private int piCreerDataSegment(String pNomFichier, boolean pCompress)
	throws SQLException, IOException
	{
		// Inserts the whole file as one binary value streamed with its length, returns the
		// generated id or 0, and records the file length in _tailleSegment.
		int viRes = 0;
		int viDAT_ID = 0;
		this.EcritLogDet("sql: CreerDataSegment() : ecriture dans la table ced_ebics_data du fichier : " + pNomFichier);

		// Creation de la requete.
		String viRequete = "INSERT INTO ced_ebics_data (cebd_data) VALUES (?)";

		// Parametres de la requete.
		PreparedStatement viPrep = this._connection.prepareStatement(viRequete, Statement.RETURN_GENERATED_KEYS);

		// Ajaout du fichier.
		File viFile = new File(pNomFichier);
		FileInputStream viFileStream = new FileInputStream(viFile);
		this._tailleSegment = (int) viFile.length();
		viPrep.setBinaryStream(1, viFileStream, this._tailleSegment);

		// Execution de la requete.
		this.EcritLogDet("[SQL > " + viRequete);
		viRes = viPrep.executeUpdate();
		this.EcritLogDet("sql: -> " + viRes);
		// Recuperation du nouvel ID.
		ResultSet viResult = viPrep.getGeneratedKeys();

		if (viResult.first())
		{
			viDAT_ID = viResult.getInt(1);
		}

		viFileStream.close();
		viPrep.close();
		viResult.close();

		this.EcritLogDet("sql: CreerDataSegment() OK : id=" + viDAT_ID);
		return viDAT_ID;
	}

  /*****************************************************************************
   * Ecrire un noeud de données (table cebd_data).
   * Lors de l'ecriture, necessite un lock.
   * Le code d'erreur 1213 est retourne en cas de lock.
   * On effectue des tentatives de reiterations.
   *****************************************************************************
   * @param pNomFichier
   * @param pCompress
   * @return le ID de l'enregistrement ou -1 si abandon
   * @throws SQLException
   * @throws IOException
   ****************************************************************************/
	public int CreerDataSegment(String pNomFichier, boolean pCompress)
	throws SQLException, IOException
	{
		// Wraps piCreerDataSegment with the deadlock retry: error 1213 waits 200 to 399 ms and
		// retries, catches with retries from 10 down to 0 allow eleven attempts before the error
		// is rethrown, and other errors pass straight through.
		int retries = 10;

		while (true)
		{
			try
			{
				return this.piCreerDataSegment(pNomFichier, pCompress);
			}
			catch (SQLException sqlex)
			{
				switch (sqlex.getErrorCode())
				{
				case 1213: // DeadLock sql.
					if (retries == 0)
					{
						throw sqlex;
					}

					// Attente entre 200 et 400 ms
					try
					{
						Thread.sleep((long) (200 + new Random().nextInt(200)));
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}

					if (retries-- <= 0)
						return -1;// Abandon de l'ecriture
					break;
				default:
					throw sqlex;
				}
			}
		}
	}

  /*****************************************************************************
   * Recupere un fichier associe a un segment.
   *
   * @param pDatID identifiant d'un fichier.
   * @return le nom du fichier (temporaire) contenant les données.
   * @throws SQLException en cas d'erreur sql.
   * @throws IOException en caas d'erreur i/o disque.
   ***************************************************************************/
  private String GetSegmentDataToFichier(int pDatID)
      throws SQLException, IOException
  {
    // Copies stored data row pDatID into a new temporary .seg file in 8 KB reads and returns its
    // name, or an empty string when the id is unknown.
    ResultSet viRes = null;
    String viNomFichier = "";

    this.EcritLogDet("sql: GetSegmentDataToFichier() : Recuperation d'un fichier dans la table ced_ebics_data " + pDatID);

    //recuperation des parties du reglement.
    String viRequete = "SELECT cebd_data FROM ced_ebics_data WHERE cebd_id =:pdat_id";

    NamedParameterStatement selEbxData = new  NamedParameterStatement(
        this._connection, viRequete);

    selEbxData.setInt("pdat_id", pDatID);

    this.EcritLogDet("[SQL > " + selEbxData.getStatement().toString());
    viRes = selEbxData.executeQuery();

    logger.info("sql: -> " + (viRes == null?"(null)":"ok"));

    if (viRes.first())
    {
    	viNomFichier = Ebics_UtilityIO.FileCreateTemp(this._config, ".seg");

      InputStream viStream = viRes.getBinaryStream("cebd_data");
      FileOutputStream viFile = new FileOutputStream(viNomFichier);

      try
      {
        //lecture complete des donnees
        byte viBuff[] = new byte[8192];

        int viTaille = viStream.read(viBuff);
        while (viTaille >= 0)
        {
          viFile.write(viBuff, 0, viTaille);
          viTaille = viStream.read(viBuff);
        }
      }
      finally
      {
        // The file is closed even when reading the column stream fails.
        viFile.close();
      }
    }
    viRes.close();
    selEbxData.close();

    this.EcritLogDet("GetSegmentDataToFichier() OK : " + viNomFichier);
    return viNomFichier;
  }

  /**
   * Sets the ticket list that UpdateMessageData(int) writes to the message.
   */
  public void PassageListTicket(String listTicket)
  {
  	this._ListTicketIn =listTicket;
  }


}
