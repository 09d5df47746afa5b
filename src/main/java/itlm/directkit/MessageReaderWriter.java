package itlm.directkit;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

import itlm.logging.Logger;

/**
 * Utilitaire pour la lecture et l'&eacute;criture de messages ligne par ligne sur une socket.
 */
public class MessageReaderWriter {

    private BufferedReader reader;
    private BufferedWriter writer;
    private Socket socket;

    /**
     * If a stream cannot be opened the error is logged and thrown to the caller.
     */
    public MessageReaderWriter(final Socket socket) throws IOException {
      try {
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
            this.socket = socket;
        }
        catch (IOException ex) {
            Logger.log(3, this + ".MessageReaderWriter()", "" + ex.toString(), ex);
            throw ex;
        }
    }


    /** Pour la fermeture simple de tout ce qui a pu &ecirc;tre ouvert<BR> */
    public void close() {
        // If one close throws, the following ones are skipped.
        try {
            reader.close();
            writer.close();
            socket.close();
        }
        catch (IOException ex) {
            Logger.log(4, this + ".MessageReaderWriter()", "" + ex.toString(), ex);
        }
    }


    /** Lit une ligne sur la socket. */
    public String readMessage() throws Exception {
      String line = reader.readLine();

      Logger.log(6,
                 "" + this + ".readMessage()",
                 "" + line + " from " + socket.getInetAddress().getHostAddress() + ":" + socket.getPort());
      return line;
    }


  /** Envoie le message suivi d'un saut de ligne ; <code>null</code> est envoy&eacute; comme une ligne vide. */
  public void sendMessage(String message) throws Exception {

    if (message == null) {
      message = "";
    }
    // The length counts the added newline: "ab" writes 3 characters.
    writer.write(message + "\n", 0, message.length() + 1);
    // Flushing each message puts it on the wire at once instead of waiting in the buffer.
    writer.flush();
    Logger.log(6,
               "" + this + ".sendMessage()",
               "" + message + " to " + socket.getInetAddress().getHostAddress() + ":" + socket.getPort());
  }

}
