package itlm.directkit;

import itlm.logging.Logger;

/**
 * Point d'entr&eacute;e pour lancer le serveur Lca et le serveur Xml dans une seule JVM.
 */
public class DKitConcurrentServer {

  /**
   * Constructeur sans arguments
   */
  public DKitConcurrentServer() {}

  /**
   * Constructeur sp&eacute;cifiant l'adresse et les ports des serveurs.<br>
   * Les valeurs <code>null</code> ou n&eacute;gatives ou nulles sont ignor&eacute;es.
   * @param concurrentServerHost l'adresse du serveur concurrent
   * @param concurrentServerPort le port du serveur concurrent
   * @param xmlPort le port du serveur Xml
   */
  public DKitConcurrentServer(String concurrentServerHost, int concurrentServerPort, int xmlPort) {
    // A null address or a port of zero or less leaves the shared Constants value untouched, so
    // a caller can override only the settings it knows.
    if( concurrentServerHost != null ) { Constants.concurrentServerHost = concurrentServerHost; }
    if( concurrentServerPort > 0 ) { Constants.concurrentServerPort = concurrentServerPort; }
    if( xmlPort > 0 ) { Constants.xmlServerPort = xmlPort; }
  }

  /**
   * Point d'entr&eacute;e principal lan&ccedil;ant le serveur Lca puis le serveur Xml dans une JVM.
   * @param args non utilis&eacute;s
   */
  public static void main(String args[]) {

    try {

      // Each server loads its own configuration section; a failure here only skips the Lca server,
      // and the Xml server is still tried below.
      if( !Constants.initDirectKit("DKitLcaServer") ) {
        
        System.out.println("DirectKit Lca Server version " + DirectKit.getVersion() + " : Il y a une erreur de configuration majeure");
        System.out.println("Le fichier de configuration de DirectKit est : " + Constants.getConfigFilePath());
        System.out.println("DirectKit ne fonctionne pas.");
        System.out.println("Pour plus de details consultez le fichier log : " + Logger.getLogFilePath());

      } else  {
        // start() is called even when the server is disabled, so the server must cope with never
        // having been initialized.
        if( LcaServer.enabled ) { LcaServer.initialize(); }
        LcaServer.start();
      }

      if( !Constants.initDirectKit("DKitXmlServer") ) {
        
        System.out.println("DirectKit Xml Server version " + DirectKit.getVersion() + " : Il y a une erreur de configuration majeure");
        System.out.println("Le fichier de configuration de DirectKit est : " + Constants.getConfigFilePath());
        System.out.println("DirectKit ne fonctionne pas.");
        System.out.println("Pour plus de details consultez le fichier log : " + Logger.getLogFilePath());

      } else  {
        if( XmlServer.enabled ) { XmlServer.initialize(); }
        XmlServer.start();
      }
      // This banner prints even when one or both configurations failed.
      System.out.println("Lancement du DirectKit Concurrent Server version " + DirectKit.getVersion());
    }
    catch( Exception e ) {
        // Any exception ends main after logging, so a failure in the Lca startup also prevents the
        // Xml server from starting.
        System.err.println(e.toString());
        e.printStackTrace();
    }
  }
}
