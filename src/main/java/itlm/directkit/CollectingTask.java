/*
 * Keeps seven shared PendingMap tables, each built with its own timeout from Constants, and runs a
 * background loop that purges them. The same Runnable instance also serves as the body of two
 * short-lived key renewal threads, and run() tells these roles apart by comparing the current
 * thread with two volatile thread fields. About every 30 seconds the loop removes expired entries
 * from each table, may start a key renewal, and restarts any thread given to registerThread that
 * is no longer alive. The static block fills the task list before it starts the collector, so the
 * first pass already covers all seven tables.
 */
package itlm.directkit;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import itlm.util.PendingMap;
import itlm.util.RandomBytes;
import itlm.logging.Logger;

/**
 * T&acirc;che de fond qui purge les tables en attente, renouvelle les cl&eacute;s secr&egrave;tes
 * et relance les threads enregistr&eacute;s qui sont morts.
 */
public class CollectingTask implements Runnable {

    /**
     * Holds the last request number issued by createRequestID, from 0 up to 99999998. It is
     * changed only under the class lock.
     */
    private static transient int requestSequence = 0;
    /**
     * Holds the next value nextId returns. It starts at 1, so the first id is "1".
     */
    private static transient int idCounter = 1;

    /**
     * Each table below is also added to tasks, which is how the collector loop reaches it to drop
     * expired entries.
     */
    private static PendingMap clientContexts;
    private static PendingMap diPendings;
    private static PendingMap daPendings;
    private static PendingMap daraPendings;
    private static PendingMap ddPendings;
    private static PendingMap syncRequests;
    private static PendingMap kidClientContexts;

    /**
     * The single CollectingTask, created by startCollector and used as the Runnable of both the
     * collector thread and the renewal threads.
     */
    private static transient CollectingTask instance = null;
    private static transient Vector tasks = new Vector();
    /**
     * Non-null only while an act key renewal thread is alive. run() uses it to recognise that
     * thread, and the loop uses it to avoid starting a second one.
     */
    private static transient volatile Thread actKeyRenewalThread = null;
    private static transient volatile Thread durationKeyRenewalThread = null;
    /**
     * Maps each registered Runnable to the last Thread that runs it, so the loop can spot a dead
     * thread and replace it.
     */
    private static Hashtable threadsByRunnable = null;
    private static boolean running = false;

    static {
      clientContexts = new PendingMap(Constants.clientContextTimeout);
      tasks.addElement(clientContexts);

      diPendings = new PendingMap(Constants.diPendingTimeout);
      tasks.addElement(diPendings);

      daPendings = new PendingMap(Constants.daPendingTimeout);
      tasks.addElement(daPendings);

      daraPendings = new PendingMap(Constants.daraPendingTimeout);
      tasks.addElement(daraPendings);

      ddPendings = new PendingMap(Constants.ddPendingTimeout);
      tasks.addElement(ddPendings);

      syncRequests = new PendingMap(Constants.syncRequestTimeout);
      tasks.addElement(syncRequests);

      kidClientContexts = new PendingMap(Constants.kidClientContextTimeout);
      tasks.addElement(kidClientContexts);

      threadsByRunnable = new Hashtable();
      // The collector starts as soon as the class is first used, so Constants must already
      // hold its timeouts.
      startCollector();
    }

    /**
     * Private, so the only instance comes from startCollector.
     */
    private CollectingTask() {}

    /**
     * Returns the decimal strings 1, 2, 3 and so on, shared by all callers. It locks on the class,
     * the same lock createRequestID uses.
     */
    public static synchronized String nextId() {
        return (new Integer(idCounter++)).toString();
    }

    /**
     * Cr&eacute;e un identifiant de requ&ecirc;te sur 8 chiffres, compl&eacute;t&eacute; par des z&eacute;ros &agrave; gauche.
     */
    public static synchronized String createRequestID() throws Exception {

        StringBuffer buffer = new StringBuffer(8);
        requestSequence++;
        // Wraps once the number passes 99999998, so 8 digits always suffice. 99999998 is followed
        // by 1, and 99999999 is never issued.
        if (requestSequence > 99999998) {
            requestSequence = 1;
        }
        buffer.append(requestSequence);

        // Pads with zeros on the left, so a sequence of 42 becomes "00000042".
        while (buffer.length() < 8) {
            buffer.insert(0, '0');
        }
        Logger.log(6, "" + instance + ".createRequestID()", "new request ID= " + buffer.toString());
        return buffer.toString();
    }

    public static PendingMap getClientContexts() {
        return clientContexts;
    }

    public static PendingMap getDaPendings() {
        return daPendings;
    }

    public static PendingMap getDaraPendings() {
        return daraPendings;
    }

    public static PendingMap getSyncRequests() {
        return syncRequests;
    }

    public static PendingMap getDiPendings() {
        return diPendings;
    }

    public static PendingMap getDdPendings() {
        return ddPendings;
    }

    public static PendingMap getKidClientContexts() {
        return kidClientContexts;
    }

    public static void registerThread(Runnable runnable, Thread thread) {
      threadsByRunnable.put(runnable, thread);
    }

    public void run() {

        running = true;

        // The renewal threads run this same object, so the thread's identity decides its role.
        // Each renewal thread runs once, clears its field and returns without entering the loop.
        if (Thread.currentThread() == actKeyRenewalThread) {
            try {
                DirectKit.renewSecretKey(Constants.actKeyMasterLogin);
            } catch (Exception ex) {
                Logger.log(3, "Error renewing act secret key", "" + ex.toString(), ex);
            }
            // The field is cleared after success or failure alike, so the loop can start a new
            // renewal later.
            actKeyRenewalThread = null;
            return;
        }

        if (Thread.currentThread() == durationKeyRenewalThread) {
            try {
                DirectKit.renewSecretKey(Constants.durationKeyMasterLogin);
            } catch (Exception ex) {
                Logger.log(3, "Error renewing duration secret key", "" + ex.toString(), ex);
            }
            durationKeyRenewalThread = null;
            return;
        }

        while (running == true) {
            try {
                // Each PendingMap drops its own entries according to the timeout it was built
                // with.
                for (int i = 0; i < tasks.size(); i++) {
                    PendingMap task = (PendingMap) tasks.elementAt(i);
                    task.removeExpired();
                }

                // A renewal needs three things: a recorded last update (greater than 0), more than
                // keyRenewInterval milliseconds since that update, and a current local hour equal
                // to keyRenewTime.
                if (Constants.actLastKeyUpdate > 0 &&
                    System.currentTimeMillis() > Constants.actLastKeyUpdate + Constants.keyRenewInterval) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(new Date());
                    if (cal.get(Calendar.HOUR_OF_DAY) == Constants.keyRenewTime) {
                        // Java's % keeps the sign of the left operand, so rnd lies between -9999
                        // and 9999, and only the 199 values from 4901 to 5099 pass. With one pass
                        // about every 30 seconds, the chosen hour gives at most about 120 draws.
                        int rnd = RandomBytes.getRandom().nextInt() % 10000;
                        if (rnd > 4900 && rnd < 5100) {
                            if (Constants.actKeyMasterLogin != null &&
                                !Constants.actKeyMasterLogin.equals("") && actKeyRenewalThread == null) {
                                // The field is set before start(), so when the new thread calls
                                // run() it already matches actKeyRenewalThread. The null test
                                // above stops this loop from starting another act renewal while
                                // one is running.
                                actKeyRenewalThread = new Thread(this);
                                actKeyRenewalThread.start();
                            }
                        }
                    }
                }

                // Follows the same rules as the act key, using the duration key's own last update
                // time, login and thread field.
                if (Constants.durationLastKeyUpdate > 0 &&
                    System.currentTimeMillis() > Constants.durationLastKeyUpdate + Constants.keyRenewInterval) {
                  Calendar cal = Calendar.getInstance();
                  cal.setTime(new Date());
                  if (cal.get(Calendar.HOUR_OF_DAY) == Constants.keyRenewTime) {
                      int rnd = RandomBytes.getRandom().nextInt() % 10000;
                      if (rnd > 4900 && rnd < 5100) {
                          if (Constants.durationKeyMasterLogin != null &&
                              !Constants.durationKeyMasterLogin.equals("") && durationKeyRenewalThread == null) {
                            durationKeyRenewalThread = new Thread(this);
                            durationKeyRenewalThread.start();
                          }
                      }
                  }
                }
                // Relance les threads enregistr&eacute;s qui sont morts
                for (Enumeration e = threadsByRunnable.keys(); e.hasMoreElements(); ) {
                  Runnable r = (Runnable)e.nextElement();
                  // isAlive is also false for a thread that has not been started yet, so a thread
                  // registered before its start() call gets replaced by a new one here.
                  if (!((Thread)threadsByRunnable.get(r)).isAlive()) {
                    Logger.log(3, "Dead thread found on object", "" + r + ". Restarting it.");
                    Thread t = new Thread(r);
                    t.start();
                    // The new thread takes the dead one's place under the same key, so it is
                    // checked in turn on the next pass.
                    threadsByRunnable.put(r, t);
                  }
                }

                try {
                    // An interrupt only cuts this wait short and is logged, and the loop goes on.
                    Thread.sleep(30 * 1000);
                } catch (InterruptedException ex) {
                    Logger.log(3, "" + this + ".run()", "" + ex.toString(), ex);
                }
                Thread.yield();

            }
            catch (Exception ex) {
                Logger.log(3, "" + this + ".run()", "" + "Exception in collecting thread : " + ex.toString(), ex);
            }
        }
        running = false;
        Logger.log(3, "" + this + ".run()", "" + "******** collecting task is terminated ! *********");
    }

    /**
     * Reuses the single instance but starts a new thread on each call, so every call adds another
     * collecting loop. The thread is a daemon and does not keep the JVM running.
     */
    public static void startCollector() {
        if (instance == null) {
            instance = new CollectingTask();
        }
        Thread collectingThread = new Thread(instance);
        collectingThread.setDaemon(true);
        collectingThread.start();
    }
}
