/*
 * Starts the TCP accept loop for one port on a new thread and returns at once.
 */
package AlbeVik;

public class TCPServer {
    public static void main (int PortNo) throws Exception{
        new Thread(new TCPListener(PortNo)).start();
    }
}
