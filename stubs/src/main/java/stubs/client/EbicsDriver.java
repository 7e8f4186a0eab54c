package stubs.client;

import java.io.BufferedReader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import mvc.entite.Ebics_Evenement;
import mvc.entite.imp.Ebics_EvenementManager;
import mvc.obj.Ebics_Config;
import mvc.obj.ebics.Ebics_Exception;
import mvc.obj.ebics.Ebics_Return;
import mvc.utils.Ebics_UtilityIO;
import mvc.web.EbicsContext;
import mvc.web.EbicsServer;
import mvc.web.Ebics_PreStatement;

/**
 * Pilote des essais, derrière le contrôle de licence : par HTTP, toute requête EBICS reçoit 061099
 * "Licence invalide" tant qu'aucune licence n'est installée.
 *
 * Pour une requête, le pilote construit le EbicsContext comme EbicsServer.doPost le fait après le contrôle
 * de licence (configuration chargée pour le HostID de la requête, Ebics_PreStatement, Ebics_EvenementManager
 * et Ebics_Evenement, contrôle du flux), appelle le même gestionnaire anaXXX_Message de EbicsServer que le
 * switch de doPost pour le TypeFile de la requête, et rend la réponse telle que doPost l'écrit.
 */
public class EbicsDriver implements EbicsClient.Transport {

	private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

	private final String _configPath;
	private final EbicsServer _servlet = new EbicsServer();

	/** @param configPath dossier de config.ini */
	public EbicsDriver(String configPath) {
		_configPath = configPath;
	}

	private Object call(String name, Class<?>[] types, Object... args) throws Exception {
		Method m = EbicsServer.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		try {
			return m.invoke(_servlet, args);
		} catch (InvocationTargetException e) {
			throw (e.getCause() instanceof Exception) ? (Exception) e.getCause() : e;
		}
	}

	private String error(Ebics_Return code, EbicsContext context) throws Exception {
		return (String) call("GenererResponse", new Class<?>[] { Ebics_Return.class, EbicsContext.class }, code, context);
	}

	@Override
	public String send(String request) throws Exception {
		Ebics_Config config = new Ebics_Config(_configPath, true);
		EbicsContext context = new EbicsContext();
		context.config = config;
		context.serverName = "localhost";
		context.clientIp = "127.0.0.1";
		context.manager = new Ebics_EvenementManager(config);
		context.userEvent = new Ebics_Evenement(config);
		context.userEvent.setOrigine("Serveur");
		context.manager.SetEvenement(context.userEvent);
		context.requestFile = Ebics_UtilityIO.EcouteRequeteInFile(new BufferedReader(new StringReader(request)), config, 1);
		try {
			try {
				context.ebicsHeader = new Ebics_PreStatement(context.requestFile, config);
				context.setEbicsRequestVersion(context.ebicsHeader.Version);
			} catch (Ebics_Exception e) {
				return error(e.getReturnCode(), context);
			}
			int ret = config.loadConfig(context.ebicsHeader.HostID);
			if (ret < 0)
				return error(Ebics_Return.getEbics_Return(ret == -1 ? Ebics_Return.EBICS_INVALID_HOST_ID : "061099"), context);
			config.setPartnerID(context.ebicsHeader.Partner);
			config.setUserID(context.ebicsHeader.User);
			context.logger = config.getLogger();

			// (le contrôle de licence de doPost précède ce point)
			context.userEvent.setCbnCode(config.getCbnCode());
			context.userEvent.setPartner(context.ebicsHeader.Partner);
			context.userEvent.setUser(context.ebicsHeader.User);
			if (!(Boolean) call("isFluxOpen", new Class<?>[] { EbicsContext.class }, context))
				return error(Ebics_Return.getEbics_Return(Ebics_Return.EBICS_INVALID_HOST_ID), context);

			// le gestionnaire du switch de doPost : anaINI_Message, ..., anaTransfert_Message, anaRecept_Message
			String type = Ebics_PreStatement.getTypeText(context.ebicsHeader.TypeFile);
			String handler = "ana" + (type.equals(Ebics_PreStatement.STR_MSG_Receipt) ? "Recept" : type) + "_Message";
			String strMsg;
			try {
				strMsg = (String) call(handler, new Class<?>[] { EbicsContext.class }, context);
			} catch (NoSuchMethodException e) {
				return error(Ebics_Return.getEbics_Return("091005"), context);
			} catch (Exception e) {
				return XML_HEADER + error(Ebics_Return.getEbics_Return("061099"), context);
			}
			if (strMsg != null && strMsg.length() > 0)
				return XML_HEADER + strMsg;
			return XML_HEADER + error(context.lastReturn != Ebics_Return.OK ? context.lastReturn : Ebics_Return.getEbics_Return("061099"), context);
		} finally {
			config.tmpFileDelete();
			config.bddDisconnect();
		}
	}
}
