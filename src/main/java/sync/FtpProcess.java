/*
 * Looks up a text value for an id that is stored as a file on an FTP server. The constructor only
 * keeps the address and credentials. Each getIp call opens a new FTPClient in passive mode and
 * logs in. It then searches the ips directory under public_html for a regular file named exactly
 * as the id and returns that file's content as a string.
 */
package sync;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import utils.Functions;

public class FtpProcess {
    private FTPClient ftp;
    private String FTP_Address;
    public String FTP_User;
    public String FTP_Password;

    public FtpProcess(String address, String user, String password){
        FTP_Address = address;
        FTP_User = user;
        FTP_Password = password;
    }

    public String getIp(String distribotID){
        String result = "";
        InputStream in = null;
        try {
           ftp = new FTPClient();
           ftp.connect(FTP_Address);
           ftp.enterLocalPassiveMode();
           // A failed login, any exception and a missing file all give an empty string; the
           // finally block still runs on each of these paths.
           if (!ftp.login(FTP_User, FTP_Password))
                return "";
           ftp.setFileType(FTP.BINARY_FILE_TYPE);
           FTPFile[] files = ftp.listFiles("/public_html/ips");
           for (FTPFile file : files) {
               if (file.getType() == FTPFile.FILE_TYPE)
               {
                   // The name comparison is exact and case-sensitive, and the loop stops at the
                   // first match.
                   if (file.getName().contentEquals(distribotID))
                   {
                       in = ftp.retrieveFileStream("/public_html/ips/" + file.getName());
                       result = Functions.convertStreamToString(in);
                       break;
                   }
               }
           }
        } catch (Exception ex){
            return "";
        }
        finally {
            // Errors while disconnecting or closing are only printed and do not change the value
            // returned.
            try {
                if (ftp != null)
                    ftp.disconnect();
                if (in != null)
                    in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
