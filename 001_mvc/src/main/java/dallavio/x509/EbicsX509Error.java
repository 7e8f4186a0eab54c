/*
 * Enumerates the outcomes of certificate conformity checks, each paired with a French message that
 * getValeur returns. find reports whether a list of collected outcomes contains a given value.
 */
package dallavio.x509;

import java.util.List;

public enum EbicsX509Error {

/**
 * The only constant describing success; every other one names a failed rule or a missing
 * certificate.
 */
CERTIFICAT_VALID("Certificat Valide"),
VERSION_NUMBER_ERROR("Version X509v3 a utiliser"),
SERIAL_NUMBER_LENGTH_T_ERROR("Le numero de serie ne peut comporter plus de 35 caract\u00e8res pour les certificats utilises pour un utilisateur EBICS T"),
SERIAL_NUMBER_LENGTH_TS_ERROR("Le num\u00e9ro de s\u00e9rie ne peut comporter plus de 20 caract\u00e8res pour les certificats utilises pour un utilisateur EBICS TS"),
ALGORITHM_ERROR("Algo RSA-SHA2 (256) ou SHA1 (160) pour 3 ans"),
VALIDITY_ALGORITHM_ERROR("SHA1 (160) pour 2 ans"),
KEY_USAGE_ERROR("Aucun key usage trouv\u00e9"),
KEY_USAGE_DIGITAL_SIGNATURE_ERROR("Usage pour le signature \u00e0\u00a0 faux"),
KEY_USAGE_NON_REPUDIATION_ERROR("Usage pour le repudiation \u00e0\u00a0 faux"),
KEY_USAGE_DIGITAL_SIGNATURE_ONLY_ERROR("Usage pour la signature seulement"),
KEY_USAGE_ENCIPHERMENT_ONLY_ERROR("Usage pour le chiffrement seulement"),
KEY_USAGE_ENCIPHERMENT_ERROR("Usage pour le chiffrement \u00e0\u00a0 faux"),
VALIDITY_ERROR_T("Validite maximum de 5 ans"),
VALIDITY_ERROR_TS("Validite maximum de 3 ans"),
KEY_SIZE_ERROR("La taille des cl\u00e9s doit \u00eatre de 2048 bits"),
NO_CERTIFICAT("certificat vide"),
KEY_USAGE_KEY_ENCIPHERMENT_OR_USAGE_KEY_AGREEMENT_ERROR("Usage pour le cryptage de la cle et l'accord de la cle \u00e0 faux")
;

/**
 * Message text, fixed by each constant's constructor argument.
 */
private String ebicsX509Error;

EbicsX509Error(String pEbicsX509Error) {
	ebicsX509Error = pEbicsX509Error;
}

public String getValeur() {
	return ebicsX509Error;
}

/**
 * A null list counts as not found; contains compares enum values, so duplicates in the list change
 * nothing.
 */
public static boolean find (List<EbicsX509Error> ebicsX509Error, EbicsX509Error ebicsX509ErrorToFind){
	if (ebicsX509Error == null) {
		return false;
	}
	return ebicsX509Error.contains(ebicsX509ErrorToFind);
}

}
