package mvc.dao.factory;

/**
 * Base des fabriques de connexion (MySql, Oracle, Sybase).
 */
public abstract class DAOFactory {
}
