package com.dallavio.commun.gestmdppmf;

/**
 * Gestion des mots de passe des chaînes de connexion PMF.
 * Les chaînes sont en clair dans la configuration (le mot de passe chiffré
 * "passk=" est traité par dallavio.utils.BaseCnxString) : elles sont rendues telles quelles.
 */
public class GestMdpPmf {

	/**
	 * Returns the input unchanged, null included.
	 */
	public static String decodeBddCnx(String cnx) {
		return cnx;
	}
}
