/*
 * Announces this process's name, host and comment on a UDP multicast group about once a second,
 * while collecting every announcement heard on the group and printing them in batches every five
 * seconds. The constructor starts three threads: a sender, a receiver that adds each received
 * datagram's text to a shared set, and a display thread that prints and empties that set. The set
 * is the only state the receiver and display threads share, and both lock on it. Because it is a
 * set, identical messages arriving within one interval print once.
 */
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Note - UDP/IP is a connectionless protocol.
 */

public class OnLineTerm {
    private final int SENDER_SLEEP_TIME = 1000;
    private final int INTERFACE_HANDLER_SLEEP_TIME = 5000;
    private String name;
    private String comment;
    private String host;
    private HashSet set = new HashSet();

    private int port = 2000;
    private String address = "234.235.236.237";

    /**
     * Command-line arguments: name and comment.
     */
    public static void main(String[] args) {
        // Both arguments are required; with fewer, this throws ArrayIndexOutOfBoundsException
        // before any thread starts.
        new OnLineTerm(args[0], args[1]);
    }

    public OnLineTerm(String name, String comment) {
        this.name = name;
        this.comment = comment;

        // The receiver is built first because its constructor rethrows any join failure, so then
        // neither the sender nor the display thread is started.
        new Receiver(this);
        new Sender(this);
        new InterfaceHandler(this);
    }

    static class Sender extends Thread {
        private MulticastSocket ms;
        private final OnLineTerm owner;

        public Sender(OnLineTerm owner) {
            this.owner = owner;
            try {
                ms = new MulticastSocket();
                ms.setTimeToLive(20); //set the number of hops that the datagram packet
                                      //is allowed to take during its existence.
            } catch(Exception ex) {
                ex.printStackTrace();
                // On failure the sender returns without calling start, so the program keeps
                // listening but never announces itself.
                return;
            }
            start();
        }

        @Override
        public void run() {
            while(true) {
                try {
                    Thread.sleep(owner.SENDER_SLEEP_TIME);
                    StringBuffer sb = new StringBuffer();
                    sb.append("From: ");
                    sb.append(owner.name);
                    sb.append(" Host: ");
                    // The host is looked up on every pass. InetAddress.toString yields
                    // "name/address" with no spaces, so it stays one token for getItem.
                    sb.append(InetAddress.getLocalHost().toString());
                    sb.append(" Comment: ");
                    sb.append(owner.comment);
                    
                    // getBytes uses the platform default charset, matching the default used when
                    // the receiver builds its String.
                    byte[] buffer = sb.toString().getBytes();
                    DatagramPacket dp = 
                            new DatagramPacket(buffer, buffer.length, 
                                               InetAddress.getByName(owner.address), 
                                               owner.port);
                    ms.send(dp);
                } catch(Exception ex) {
                    // Any failure is printed and the loop goes on to the next sleep and send.
                    ex.printStackTrace();
                }
            }
        }
    }

    static class Receiver extends Thread {
        private MulticastSocket ms;
        private final OnLineTerm owner;

        public Receiver(OnLineTerm owner) {
            this.owner = owner;
            try {
                ms = new MulticastSocket(owner.port);
                ms.joinGroup(InetAddress.getByName(owner.address));
                System.out.println("GROUP: " +  owner.address + 
                                   " JOINED AT PORT: " +  owner.port + "\n");
            } catch(Exception ex) {
                throw new RuntimeException(ex);
            }
            start();
        }

        @Override
        public void run() {
            while(true) {
                
                DatagramPacket dp = null;
                try {
                    // A fresh 8192-byte buffer per packet; a longer datagram is truncated to that
                    // size.
                    byte[] buffer = new byte[8192];
                    dp = 
                            new DatagramPacket(buffer, buffer.length);
                    ms.receive(dp);
                 
                    // dp.getLength bounds the decode to the bytes actually received, not the whole
                    // buffer.
                    String packetMessage = new String(buffer, 0, dp.getLength());
                    synchronized(owner.set) {
                        owner.set.add(packetMessage);
                    }
                } catch(Exception ex) {
                }
            }
        }
    }

    static class InterfaceHandler extends Thread {
        private final OnLineTerm owner;

        public InterfaceHandler(OnLineTerm owner) {
            this.owner = owner;
            start();
        }

        @Override
        public void run() {
            while(true) {
                synchronized(owner.set) {
                    // Holding the lock while iterating and clearing stops the receiver adding
                    // mid-iteration; its adds wait until the batch is printed.
                    Iterator it = owner.set.iterator();
                    while(it.hasNext()) {
                        String line = (String) it.next();

                        System.out.println(getItem("From:", line) +
                                           " --- " +
                                           getItem("Host:", line) +
                                           " --- " +
                                           getItem("Comment:", line));
                    }

                    owner.set.clear();
                }

                // Printed even when nothing arrived, so each interval shows as a blank line.
                System.out.println();

                try { Thread.sleep(owner.INTERFACE_HANDLER_SLEEP_TIME); } catch(Exception ex) { }
            }
        }

        /**
         * @param item "field:"
         * @param line
         * @return parsed value for the field 
         */
        private String getItem(String item, String line) {
            String result;

            try {
                StringTokenizer tokens = new StringTokenizer(line);
                do {
                    String nextToken = tokens.nextToken();
                    if(nextToken.equals(item)) break;
                } while(true);
                result = tokens.nextToken();
            } catch (Exception ex) {
                result = "COULD NOT PARSE MESSAGE";
            }

            return result;
        }
    }
}
