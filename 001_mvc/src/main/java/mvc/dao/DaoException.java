package mvc.dao;

/**
 * Erreur d'accès aux données d'un DAO.
 */
public class DaoException extends Exception {

	/**
	 * Fixed serialization version: change it only when the serialized form changes.
	 */
	private static final long serialVersionUID = 1L;
}
