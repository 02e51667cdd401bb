/*
 * Runs the game's HTTP exchanges on a background thread. Each task object picks one job from the
 * static taskType, reads the whole reply into memory and reports through the static resultCode: -1
 * from construction until the job ends, then 0 for success or 1 for failure. useLocalServer
 * chooses the route. Requests either go straight to serverHost, or are posted to a gateway address
 * that names the real host in a header. Replies fill MusicGameCanvas statics such as the song
 * list, the song data and the user id. The user id is also kept in the record store, so a stored
 * id skips the network request. Task 4 fetches the id before it sends the profile, because the
 * profile request needs it.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

public class NetworkTask implements Runnable {
   /**
    * When true, requests go directly to serverHost with default connection settings. When false,
    * they are posted to the gateway address with an X-Online-Host header.
    */
   public static boolean useLocalServer = false;
   // the game server's host[:port], set by AppContext from the Server-Host property
   public static String serverHost = "203.0.113.7";
   /**
    * Holds the last raw reply to the id request. It is set before the prefix is checked, so it
    * holds failed replies too.
    */
   public static String serverReply = "";
   /**
    * Static, so it reports only the most recently constructed task.
    */
   public static int resultCode;
   /**
    * Static and read by run(), so it chooses the job for the thread the constructor starts.
    */
   public static int taskType;
   // a reply without the "mdr" prefix is asked for once more
   private static boolean retried;
   /**
    * Only fetchSong reads this name, which it turns into the server path music/<songName>.txt.
    */
   public String songName;

   /**
    * Both fields are set before the thread starts, so run() sees the job and resultCode reads -1
    * until the task ends.
    */
   public NetworkTask(int type) {
      taskType = type;
      resultCode = -1;

      // Drops the list images so the following System.gc() can reclaim their memory before the
      // download buffers grow.
      for(int i = 0; i < MusicGameCanvas.listImages.length; ++i) {
         MusicGameCanvas.listImages[i] = null;
      }

      System.gc();
      (new Thread(this)).start();
   }

   /**
    * Same as the other constructor, but it also records the song name, which only task 2 reads.
    */
   public NetworkTask(int type, String name) {
      taskType = type;
      this.songName = name;
      resultCode = -1;

      for(int i = 0; i < MusicGameCanvas.listImages.length; ++i) {
         MusicGameCanvas.listImages[i] = null;
      }

      System.gc();
      (new Thread(this)).start();
   }

   public void run() {
      // Reset on each run, so every task gets its own single retry for a reply without the prefix.
      retried = false;
      switch(taskType) {
      case 0:
         fetchUserId();
         break;
      case 1:
         this.fetchSongList();
         break;
      case 2:
         this.fetchSong();
         break;
      case 3:
         this.submitScore();
         break;
      // submitUserInfo then overwrites resultCode. When it returns early for a missing id, the
      // value from fetchUserId stands.
      case 4:
         fetchUserId();
         submitUserInfo();
      }

   }

   /**
    * Downloads the song list and fills three MusicGameCanvas arrays from it, then selects the
    * first song.
    */
   public void fetchSongList() {
      HttpConnection connection = null;
      InputStream input = null;

      try {
         if (useLocalServer) {
            connection = (HttpConnection)Connector.open("http://" + serverHost + "/musicmaster/liebiao.php");
         } else {
            // routed through the WAP gateway
            connection = (HttpConnection)Connector.open("http://10.0.0.172:80/musicmaster/liebiao.php", Connector.READ_WRITE, true);
            connection.setRequestProperty("X-Online-Host", "203.0.113.7:80");
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
         }

         // Reads byte by byte until end of stream, so the whole reply is in memory before it is
         // parsed.
         input = connection.openInputStream();
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         int read = 0;

         while((read = input.read()) != -1) {
            buffer.write(read);
         }

         byte[] data = buffer.toByteArray();
         String reply = new String(data, "UTF-8");
         if (reply.startsWith("mdr")) {
            // Drops the first five characters and the last one. The rest is a list of entries
            // separated by #, and the fields within each entry are separated by *.
            reply = reply.substring(5, reply.length() - 1);
            String[] entries = MusicGameCanvas.split(reply, "#");
            // Each entry keeps its three fields in downloadList starting at index i*3. With two
            // entries the array has six slots, and the second entry fills slots 3 to 5.
            MusicGameCanvas.downloadList = new String[entries.length * 3];
            MusicGameCanvas.songTitles = new String[entries.length];
            MusicGameCanvas.songDifficulties = new byte[entries.length];

            for(int i = 0; i < entries.length; ++i) {
               String[] parts = MusicGameCanvas.split(entries[i], "*");
               // Each entry needs at least three fields; otherwise arraycopy throws and the catch
               // reports failure.
               System.arraycopy(parts, 0, MusicGameCanvas.downloadList, i * 3, 3);
               MusicGameCanvas.songTitles[i] = parts[1];
               // The third field must parse as a byte (-128 to 127); otherwise the task ends with
               // resultCode 1.
               MusicGameCanvas.songDifficulties[i] = Byte.parseByte(parts[2]);
            }

            resultCode = 0;
            MusicGameCanvas.selectSong(0);
         } else if (!retried) {
            // Because retried is set before the recursive call, a second bad reply ends in failure
            // instead of looping.
            retried = true;
            this.fetchSongList();
         } else {
            resultCode = 1;
         }
      } catch (Exception e) {
         resultCode = 1;
      } finally {
         // Runs on every exit, including after a retry, which opened and closed its own
         // connection.
         close(input, null, connection);
      }

   }

   /**
    * Downloads one song file and hands the raw bytes to MusicGameCanvas to store, then reloads the
    * titles and selects the first song.
    */
   public void fetchSong() {
      HttpConnection connection = null;
      InputStream input = null;

      try {
         if (useLocalServer) {
            connection = (HttpConnection)Connector.open(new StringBuffer("http://").append(serverHost).append("/musicmaster/music/").append(this.songName).append(".txt").toString());
         } else {
            connection = (HttpConnection)Connector.open(new StringBuffer("http://10.0.0.172:80/musicmaster/music/").append(this.songName).append(".txt").toString(), Connector.READ_WRITE, true);
            connection.setRequestProperty("X-Online-Host", "203.0.113.7:80");
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
         }

         input = connection.openInputStream();
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         int read = 0;

         while((read = input.read()) != -1) {
            buffer.write(read);
         }

         byte[] data = buffer.toByteArray();
         // No prefix test is made here. Any reply that downloads completely counts as success
         // unless saving or reloading throws.
         MusicGameCanvas.saveSong(data);
         MusicGameCanvas.loadSongTitles();
         MusicGameCanvas.selectSong(0);
         resultCode = 0;
      } catch (Exception e) {
         resultCode = 1;
      } finally {
         close(input, null, connection);
      }

   }

   /**
    * Gets the user id from record 1 of the store. If the stored id slot is empty, it fetches an id
    * from the server and writes it back into that record.
    */
   public static void fetchUserId() {
      HttpConnection connection = null;
      InputStream input = null;
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("musicDJ", true);
         byte[] idBytes;
         // A new store gets the current recordFlags array as record 1, and an id is then requested
         // from the server.
         if (store.getNumRecords() == 0) {
            store.addRecord(MusicGameCanvas.recordFlags, 0, MusicGameCanvas.recordFlags.length);
            MusicGameCanvas.needUserId = true;
         } else {
            // the user id is kept in the last 12 bytes of the record
            idBytes = new byte[12];
            store.getRecord(1, MusicGameCanvas.recordFlags, 0);
            // For example, with a 40-byte recordFlags the id occupies bytes 28 to 39.
            System.arraycopy(MusicGameCanvas.recordFlags, MusicGameCanvas.recordFlags.length - 12, idBytes, 0, 12);
            // A zero first byte marks an empty id slot.
            if (idBytes[0] == 0) {
               MusicGameCanvas.needUserId = true;
            } else {
               MusicGameCanvas.needUserId = false;
               MusicGameCanvas.userId = new String(idBytes);
               resultCode = 0;
               // Closed here because the network branch below is skipped when an id is found.
               store.closeRecordStore();
            }
         }

         if (MusicGameCanvas.needUserId) {
            if (useLocalServer) {
               connection = (HttpConnection)Connector.open("http://" + serverHost + "/musicmaster/getid.php");
            } else {
               connection = (HttpConnection)Connector.open("http://10.0.0.172:80/musicmaster/getid.php", Connector.READ_WRITE, true);
               connection.setRequestProperty("X-Online-Host", "203.0.113.7:80");
               connection.setRequestMethod("POST");
               connection.setRequestProperty("Content-Type", "application/octet-stream");
            }

            input = connection.openInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int read = 0;

            while((read = input.read()) != -1) {
               buffer.write(read);
            }

            idBytes = buffer.toByteArray();
            String reply = new String(idBytes, "UTF-8");
            serverReply = reply;
            // On success only the first 12 bytes of the reply go into the record, while userId
            // takes the whole reply as a string.
            if (reply.startsWith("mdr")) {
               // Record 1 is read again first, so the other bytes of recordFlags match the stored
               // record before it is written back.
               store.getRecord(1, MusicGameCanvas.recordFlags, 0);
               System.arraycopy(idBytes, 0, MusicGameCanvas.recordFlags, MusicGameCanvas.recordFlags.length - 12, 12);
               store.setRecord(1, MusicGameCanvas.recordFlags, 0, MusicGameCanvas.recordFlags.length);
               MusicGameCanvas.userId = new String(idBytes);
               store.closeRecordStore();
               resultCode = 0;
               return;
            }

            // Closed before the retry, because the recursive call opens the store again.
            store.closeRecordStore();
            if (!retried) {
               retried = true;
               fetchUserId();
            } else {
               resultCode = 1;
            }
         }
      } catch (Exception e) {
         resultCode = 1;
         try {
            store.closeRecordStore();
         } catch (Exception closed) {
         }
      } finally {
         close(input, null, connection);
      }

   }

   /**
    * Posts the current score with the user id and name as a form. It succeeds only when the reply
    * starts with mdrufinputok.
    */
   public void submitScore() {
      HttpConnection connection = null;
      DataOutputStream output = null;
      InputStream input = null;

      try {
         // Without an id nothing is sent and the task fails at once.
         if (MusicGameCanvas.userId == null) {
            resultCode = 1;
         } else {
            if (useLocalServer) {
               connection = (HttpConnection)Connector.open("http://" + serverHost + "/musicmaster/jf.php");
            } else {
               connection = (HttpConnection)Connector.open("http://10.0.0.172:80/musicmaster/jf.php", Connector.READ_WRITE, true);
               connection.setRequestProperty("X-Online-Host", "203.0.113.7:80");
               connection.setRequestMethod("POST");
               connection.setRequestProperty("Content-Type", "application/octet-stream");
            }

            // The id loses its first five characters, and the score is multiplied by 100, so a
            // score of 37 is sent as fen=3700.
            String body = new StringBuffer("uid=").append(MusicGameCanvas.userId.substring(5, MusicGameCanvas.userId.length())).append("&fen=").append(MusicGameCanvas.score * 100).append("&uname=").append(UrlEncoder.encode(MusicGameCanvas.userName)).toString();
            // These replace the method and content type set in the gateway branch, so both routes
            // send a form-encoded POST.
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The length comes from the same getBytes() call used to write the body, so the header
            // matches the bytes sent.
            connection.setRequestProperty("Content-Length", Integer.toString(body.getBytes().length));
            output = connection.openDataOutputStream();
            output.write(body.getBytes());
            output.close();
            input = connection.openInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int read = 0;

            while((read = input.read()) != -1) {
               buffer.write(read);
            }

            byte[] data = buffer.toByteArray();
            String reply = new String(data, "UTF-8");
            if (reply.startsWith("mdrufinputok")) {
               resultCode = 0;
            } else {
               // The message says this is not the player's best score of the month, so it cannot
               // enter the ranking.
               MusicGameCanvas.networkMessage = "不是本月个人|最好成绩无法|进入排行榜";
               resultCode = 1;
            }
         }
      } catch (Exception e) {
         resultCode = 1;
      } finally {
         close(input, output, connection);
      }

   }

   /**
    * Posts the profile fields held in MusicGameCanvas as a form. The reply body is never read.
    */
   public static void submitUserInfo() {
      HttpConnection connection = null;
      DataOutputStream output = null;

      try {
         if (MusicGameCanvas.userId == null) {
            // Returns before any request and leaves resultCode as fetchUserId set it.
            return;
         }

         if (useLocalServer) {
            connection = (HttpConnection)Connector.open("http://" + serverHost + "/musicmaster/userinfo.php");
         } else {
            connection = (HttpConnection)Connector.open("http://10.0.0.172:80/musicmaster/userinfo.php", Connector.READ_WRITE, true);
            connection.setRequestProperty("X-Online-Host", "203.0.113.7:80");
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
         }

         byte sexCode;
         // The gender is sent as a number: 2 for 男 (male), 1 for anything else.
         if (MusicGameCanvas.userGender.equals("男")) {
            sexCode = 2;
         } else {
            sexCode = 1;
         }

         String body = new StringBuffer("uid=").append(MusicGameCanvas.userId.substring(5, MusicGameCanvas.userId.length())).append("&cname=").append(UrlEncoder.encode(MusicGameCanvas.userName)).append("&sex=").append(sexCode).append("&old=").append(UrlEncoder.encode(MusicGameCanvas.userAge)).append("&city=").append(UrlEncoder.encode(MusicGameCanvas.userCity)).append("&qq=").append(UrlEncoder.encode(MusicGameCanvas.userQQ)).append("&msn=").append(UrlEncoder.encode(MusicGameCanvas.userMSN)).append("&mail=").append(UrlEncoder.encode(MusicGameCanvas.userEmail)).toString();
         connection.setRequestMethod("POST");
         connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
         connection.setRequestProperty("Content-Length", Integer.toString(body.getBytes().length));
         output = connection.openDataOutputStream();
         output.write(body.getBytes());
         output.close();
         // the request goes out when the reply is asked for
         connection.getResponseCode();
         // Any reply that arrives counts as success, because the response code is not compared.
         resultCode = 0;
      } catch (Exception e) {
         resultCode = 1;
      } finally {
         close(null, output, connection);
      }

   }

   // closes what a task opened, however the task ends
   private static void close(InputStream input, OutputStream output, HttpConnection connection) {
      // Each close has its own try, so a failing close still lets the later ones run. Null
      // arguments are skipped.
      try {
         if (output != null) {
            output.close();
         }
      } catch (Exception e) {
      }

      try {
         if (input != null) {
            input.close();
         }
      } catch (Exception e) {
      }

      try {
         if (connection != null) {
            connection.close();
         }
      } catch (Exception e) {
      }

   }
}
