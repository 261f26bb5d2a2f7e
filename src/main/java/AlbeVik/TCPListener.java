/*
 * Runs ThreadServer's blocking accept loop for the stored port on a thread of its own.
 */
package AlbeVik;

class TCPListener implements Runnable {
    int PortNo = 0;

    TCPListener(int PNo) {
        PortNo = PNo;
    }
    @Override
    public void run() {
        ThreadServer.main(PortNo);
    }
}
