/*
 * Wraps an inner TCP or UDP connection. Over TCP it frames outgoing text into chunks with a 7-byte
 * header and reassembles incoming chunks before passing them on. configure picks the inner
 * connection, hooks a listener onto it and makes it read frames with PrefixedFrameDecoder; send,
 * connect and the other calls then delegate to it. Text is converted with ISO8859-1, where each
 * character is one byte, so string offsets equal byte offsets on both sides.
 */
package transport;

import app.bluetooth.TcpClient;
import app.bluetooth.TcpServer;
import app.bluetooth.UdpConnection;
import app.callback.ObjectListener;
import app.cache2.GlobalLogger;
import app.connection.AbstractConnection;
import app.log.LogListener.LogLevel;
import app.tags.NullTag;
import app.text.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.TreeMap;

/** En TCP, découpe les données envoyées en paquets d'au plus 16 Ko précédés d'un en-tête
 * et les réassemble à la réception ; en UDP les données sont transmises telles quelles.
 */
public class ChunkedChannel extends AbstractConnection {

  /**
   * Keeps a chunk's length field, which is payload plus 5 header bytes (at most 16 389), within
   * two bytes.
   */
  private final int MAX_PACKET = 16*1024; // max length per paquet is set to 16k = 16 384

  private final String charset = "ISO8859-1";

  private AbstractConnection inner;
  private boolean bypass;

  private byte sequence = 0;

  /**
   * Gives each outgoing message a one-byte sequence id by returning the current value and
   * advancing the counter; the receiver groups chunks by this id.
   */
  private byte nextSequence() {
    byte current = sequence;
    if (current == 255) {
      sequence = 0;
      return 0;
    }
    sequence = (byte) (current + 1);
    return current;
  }

  // reçoit les données par chunk et bufferise tant que tous n'ait pas reçu
  private final Map<Integer,String[]> pendingChunks = new TreeMap<Integer,String[]>();

  public ChunkedChannel(int _uid) {
    super(_uid);
  }

  private boolean sendChunk(Map<String,Object> params, byte[] header, byte[] buff,
    int offset, int len) throws IOException {
    // The length field counts what follows it: the 5 remaining header bytes plus the payload. A
    // full 16 384-byte chunk gives 16 389, written as 0x40 0x05.
    int lenpack = len + 5;
    header[0] = CommonUtils.toSignedByte(((lenpack)>>8) & 0xFF);
    header[1] = CommonUtils.toSignedByte((lenpack) & 0xFF);

    ByteArrayOutputStream bufStream = new ByteArrayOutputStream(buff.length + 7);
    DataOutputStream bufDOS = new DataOutputStream (bufStream);
    bufDOS.write(header);
    bufDOS.write(buff, offset, len);
    // The framed bytes replace the data entry of the caller's map, and that map is then sent as
    // is, so after send the map holds the last frame.
    params.put("data", new String(bufStream.toByteArray(),charset));

    return inner.send(params);
  }

  @Override
  public void configure(Map<String,Object> params) {


    // TCP selects a server or a client and enables chunking; any other transport uses UDP and
    // passes data through unchanged.
    if (params.get("TYPE_TRANSPORT").equals("TCP") ) {
      bypass = false;
      if (params.get("TYPE_CONNEXION").equals("SERVEUR")) {
        inner = new TcpServer(logCode);
      } else
        inner = new TcpClient(logCode);

    } else {
      bypass = true;
      inner = new UdpConnection(logCode);
    }

    NullTag listener = new NullTag(){

      @Override
      public void onObjectCreated(Object con, Map<String,Object> message) {

        // forward data
        ObjectListener[] obs = ChunkedChannel.this.getListeners();
        for (ObjectListener observer : obs) {
          observer.onObjectCreated(con, message);
        }

      }

      @Override
      public void onObjectUpdated(Object con, Map<String,Object> message) {

          // Only fully received messages reach the listeners. isOK stays false for intermediate
          // chunks, missing chunks and decoding errors.
          boolean isOK = true;
          if (!bypass) {

            // reçoit les données par blocs et bufferise tant que tous n'ait pas reçu
            int ntot = 1; // nombre de bloc (1 par defaut)

            try {
              String data = (String) message.get("data");
              if (data == null || data.length() < 5) {
                GlobalLogger.logWithCode(LogLevel.erreur, "Erreur trame: en-tête incomplet", ChunkedChannel.this.logCode);
                return;
              }
              // Received data starts after the length prefix that the decoder removes: 2 bytes of
              // chunk index, 2 bytes of chunk count, then 1 byte of sequence id.
              String fields = data.substring(0, 5);
              byte[] bf = fields.getBytes(charset);

              // bloc inférieur ou égale à 1, pas de gestion du découpage
              ntot = (CommonUtils.toUnsignedInt(bf[2]) << 8) + CommonUtils.toUnsignedInt(bf[3]);
              // A count of 0 or 1 means an unsplit message, and its index field is not read.
              if ( ntot > 1 ){
                // gestion des fragments
                int ip = (CommonUtils.toUnsignedInt(bf[0]) << 8) + CommonUtils.toUnsignedInt(bf[1]); // numero de packet
                int ns = CommonUtils.toUnsignedInt(bf[4]); // numero de sequence

                if (ip >= ntot) {
                  GlobalLogger.logWithCode(LogLevel.erreur, "Erreur trame: indice de paquet invalide. identifiant="+ns, ChunkedChannel.this.logCode);
                  return;
                }

                String[] pendings = pendingChunks.get(ns);
                // A new slot array is started for an unseen id or when the count differs, which
                // discards older chunks stored under the same id.
                if (pendings == null || pendings.length != ntot){
                  pendings = new String[ntot];
                  pendingChunks.put(ns, pendings);
                }

                // décapsule la donnée
                pendings[ip] = ((String) message.get("data")).substring(5);

                // Check si le header indique la fin du message
                if (ip == ntot-1 ) {
                  // message en entier
                  pendingChunks.remove(ns);
                  // construit la chaine de reception complète
                  StringBuilder buildpacket = new StringBuilder();
                  // Reassembly only runs when the last index arrives. With 3 chunks, indexes 0 and
                  // 1 are stored and index 2 triggers the join. Any null or empty slot drops the
                  // whole message.
                  for (int ji = 0; ji < ntot; ji++) {
                    if (pendings[ji] == null || pendings[ji].equals("")) {
                      isOK = false; // paquet manquant, on ignore
                      GlobalLogger.logWithCode(LogLevel.erreur, "Erreur trame: paquet manquant. identifiant="+ns, ChunkedChannel.this.logCode);
                      break;
                    } else {
                      buildpacket.append(pendings[ji]);
                    }
                  }
                  if (isOK){
                    message.put("data", buildpacket.toString());
                  }

                } else {
                  isOK = false;
                }
              } else {
                // données complètes !
                // supprime l'en tete de la donnée
                message.put("data", ((String) message.get("data")).substring(5));
              }

            } catch (UnsupportedEncodingException eub) {
              isOK = false;
              GlobalLogger.logErrorWithCode(LogLevel.erreur, getClass().getName(), eub, "Pb à la reception de la données " + message, ChunkedChannel.this.logCode);
            }
          }

        if (isOK) {
          ObjectListener[] obs = ChunkedChannel.this.getListeners();
          for (ObjectListener observer : obs) {
            observer.onObjectUpdated(con, message);
          }
        }
      }
    };

    // The listener is attached before the inner connection is configured.
    inner.addListener(listener);

    // Inner TCP reads use PrefixedFrameDecoder, which strips the two-byte length, so the listener
    // gets the remaining header plus payload.
    String readerClass = PrefixedFrameDecoder.class.getName();
    params.put("reader_class_name", readerClass);
    params.put("charset", charset);

    inner.configure(params);

  }

  @Override
  public boolean connect() throws IOException {
    return inner.connect();
  }

  @Override
  public boolean isConnected() {
    return inner.isConnected();
  }

  @Override
  public void handleEvent(String event, Map<String,Object> params) {
    inner.handleEvent(event, params);
  }

  // envoi les données par chunk avec un header de 7 octets :
  //   2 pour la longueur de la trame, 2 pour l'indice du bloc en cours, 2 pour le nombre de blocs, 1 pour l'id de sequence du msg
  @Override
  public boolean send(Map<String,Object> params) {

    boolean isSent = false;
    if (!bypass) {
      long dateEnvoi = System.currentTimeMillis(); // memo le timestamp

      try {
        // conversion en caractères ISO8859-1
        String etr = (String) params.get("data");
        byte[] buff = etr.getBytes(charset);

        int size = buff.length;

        // garantie que la taille tiendra dans les 2 octets de longueur :  MAX_PACKET <= 16Ko
        byte[] header = new byte[1+1+2+2+1];

        // A message of at most 16 384 bytes goes out as one chunk with count 1, which the receiver
        // takes as complete.
        if (size <= MAX_PACKET) {
          int ntot = 1;

          header[2] = 0;
          header[3] = (byte) ntot;
          header[4] = 0;
          header[5] = (byte) ntot;
          header[6] = nextSequence();

          // N'éclate pas le message en packet : envoi le message
          isSent = sendChunk(params, header, buff, 0, size);

        } else {
          // buffer d'envoi plus grand que le max : envoi en plusieurs paquets
          int ntot = size / MAX_PACKET; // nbr de packet
          // The count rounds up: 40 000 bytes gives 2 full chunks plus a remainder of 7 232, so 3
          // chunks.
          if (size % MAX_PACKET > 0) {
            ntot++;
          }

          // All chunks of the message share the chunk count and sequence id; only the index bytes
          // change in the loop.
          header[4] = CommonUtils.toSignedByte((ntot >> 8) & 0xFF);
          header[5] = CommonUtils.toSignedByte(ntot & 0xFF);
          // génère un nouvel identifiant de sequence pour le message
          header[6] = nextSequence();

          // découpe en chunks de MAX_PACKET octets au plus

          int ip = 0;
          int offset = 0;
          isSent = true;

          // découpe les données en paquet et envoi les paquets
          while (offset < size) {
            int tocopy = Math.min(MAX_PACKET, size - offset);

            header[2] = CommonUtils.toSignedByte((ip >> 8) & 0xFF);
            header[3] = CommonUtils.toSignedByte(ip & 0xFF);

            // sendChunk is called before the && so every chunk is still sent after a failure,
            // while isSent stays false once any chunk fails.
            isSent = sendChunk(params, header, buff, offset, tocopy) && isSent;

            offset += tocopy;
            ip++;
          }
        }

        long dateFin = System.currentTimeMillis(); // memo le timestamp courant

      } catch (Exception myex) {
        // Any exception, including one from a missing data entry, makes the send fail and is
        // logged.
        isSent = false;
        GlobalLogger.logErrorWithCode(LogLevel.erreur, this.getClass().getName(), myex, "Pb à l'envoi de la donnée", logCode);
      }
      // isSent n'est vrai que si tous les paquets ont été envoyés

    } else {
      // UDP passes the map straight to the inner connection without a header.
      isSent = inner.send(params);
    }

    return isSent;
  }

  @Override
  public void disconnect() {
    inner.disconnect();
  }

}
