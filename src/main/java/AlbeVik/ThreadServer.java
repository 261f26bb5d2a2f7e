/*
 * Accepts TCP clients on one port and serves each client on its own thread, reading
 * length-prefixed frames one at a time. A frame whose byte 6 matches AlbeVik.ModbusAddress is
 * either answered at once with the reply from Modbus.TCP or, when byte 7 is 0x3a, queued with its
 * socket and a delay of 10 in AlbeVik's three StatusBlock lists. TimerControl.EachMilliSecond
 * counts those delays down by one each millisecond.
 */
package AlbeVik;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;

/**
 * Jednoducha struktura severovych vlaken poskytujicich spojeni pro klienty
 */

class ThreadServer {
    public static void main(int PortNo){
        Socket p;
        try {
            // If binding or accepting fails, the error is logged and the loop ends, and no more
            // clients are taken after that.
            ServerSocket server = new ServerSocket(PortNo);
            while(true){
                p = server.accept();
                new Thread(new ServerThread(p)).start();
            }
        }
        catch (Exception e) {
            try {AlbeVik.AddLog("ThreadServer.main " + e.toString());} catch (IOException ex) {}
        }
    }

    /**
     * Definicni trida serveroveho vlakna urcena pro
     * obsluhu klienta
     */
    static class ServerThread implements Runnable{
        Socket client=null;
        /**
         * Holds the 6-byte header plus at most 261 further bytes, and the frame size is capped to
         * fit.
         */
        byte[] TcpRcvBuffer = new byte[267];
        ServerThread(Socket c) throws SocketException {
            client = c;
        }
        public void run(){
            while (true){
                try {
                    int TcpRcvBufferCnt = 0;
                    // One frame a pass: the 6-byte header, then the length it gives, so bytes of the
                    // next frame stay in the socket for the next pass.
                    DataInputStream InpStream = new DataInputStream(client.getInputStream());
                    InpStream.readFully(TcpRcvBuffer, 0, 6);
                    // For a reported length of 10 the frame is 16 bytes; any length over 261 is
                    // cut to 261, which gives 267.
                    TcpRcvBufferCnt = 6 + Math.min(Modbus.TcpDataLength(TcpRcvBuffer), TcpRcvBuffer.length - 6);
                    InpStream.readFully(TcpRcvBuffer, 6, TcpRcvBufferCnt - 6);
                    if(TcpRcvBufferCnt > 7 && TcpRcvBufferCnt < 268 && TcpRcvBuffer[6] == AlbeVik.ModbusAddress) {
                        if (TcpRcvBuffer[7] != 0x3a) {
                            // Any other byte-7 value is answered at once with the bytes that
                            // Modbus.TCP builds from the buffer.
                            DataOutputStream OutStream = new DataOutputStream(client.getOutputStream());
                            OutStream.write(Modbus.TCP(TcpRcvBuffer));
                        }
                        else {
                            // A copy trimmed to the frame size is queued because TcpRcvBuffer is
                            // overwritten by the next frame; the buffer, the socket and the delay
                            // are appended to their three lists in that order.
                            AlbeVik.StatusBlockTcpBufferFirst.add(Arrays.copyOf(TcpRcvBuffer, TcpRcvBufferCnt));
                            AlbeVik.StatusBlockSocketFirst.add(client);
                            AlbeVik.StatusBlockDelay.add(10);
                        }
                    }
                    // Goes on to the next frame; the close-and-break steps below run when an
                    // IOException, such as reaching end of stream inside readFully, skips this
                    // test.
                    if (TcpRcvBufferCnt > 0){
                        continue;
                    }
                }
                catch (IOException ex) {
                }
                try {
                    client.close();
                }
                catch (IOException ex) {
                }
                break;
            }
        }
    }
}
