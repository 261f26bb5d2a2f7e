package AlbeVik;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * Jednoducha struktura severovych vlaken poskytujicich spojeni pro klienty
 */

class ThreadServer {
    public static void main(int PortNo){
        Socket p;
        try {
            ServerSocket server = new ServerSocket(PortNo);
            while(true){
                p = server.accept();
                new Thread(new ServerThread(p)).start();
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Definicni trida serveroveho vlakna urcena pro
     * obsluhu klienta
     */
    static class ServerThread implements Runnable{
        Socket client=null;
        byte[] TcpRcvBuffer = new byte[267];
        ServerThread(Socket c) throws SocketException {
            client = c;
        }
        public void run(){
            while (true){
                try {
                    int TcpRcvBufferCnt = 0;
                    DataInputStream InpStream = new DataInputStream(new BufferedInputStream(client.getInputStream()));
                    TcpRcvBufferCnt = InpStream.read(TcpRcvBuffer);
                    if(TcpRcvBufferCnt > 7 && TcpRcvBufferCnt < 268 && TcpRcvBuffer[6] == AlbeVik.ModbusAddress) {
                        if (TcpRcvBuffer[7] != 0x3a) {
                            DataOutputStream OutStream = new DataOutputStream(client.getOutputStream());
                            OutStream.write(Modbus.TCP(TcpRcvBuffer));
                        }
                        else {
                            AlbeVik.StatusBlockTcpBufferFirst.add(TcpRcvBuffer);
                            AlbeVik.StatusBlockSocketFirst.add(client);
                            AlbeVik.StatusBlockDelay.add(10);
                        }
                    }
                    if (TcpRcvBufferCnt > 0){
                        continue;
                    }
                }
                catch (IOException localIOException) {
                }
                try {
                    client.close();
                }
                catch (IOException localIOException) {
                }
                break;
            }
        }
    }
}
