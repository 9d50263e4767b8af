/*
 * Applet that asks the user where to save a file and then downloads a URL into that file. init
 * reads the page parameters and creates a save dialog. It calls showTarget to get a path, then
 * saveAttachment to stream the download there, then sends the browser to a success or cancel page.
 * showTarget records the chosen path in szSelectedTarget, and saveAttachment writes only to that
 * exact path, once. Where the PolicyEngine class is present, each step first asserts its
 * permissions. Any error message is kept in g_szMsg for paint.
 */
import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.applet.Applet;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;

public class mwSaveIE extends Applet {

    /**
     * Save dialog built in init and reused by both dialog attempts in showTarget; it stays null if
     * init could not create it.
     */
    FileDialog fd;
    /**
     * Holds the latest error text, prefixed with a step tag such as " 2.- " or "SaveAtt 4.- ", and
     * paint draws it.
     */
    String g_szMsg="";
    /**
     * Path last picked in the dialog, or null; saveAttachment consumes it so a path not picked by
     * the user is refused.
     */
    private String szSelectedTarget = null;


    /**
     * Returns directory plus file name from the save dialog, or an empty string when nothing was
     * chosen.
     */
    public String showTarget(String szDefaultFile){
        System.out.println("showTarget");
        String szTargetFile = "";
        String szFileSeparator = "";
        String szFile = "";
        String szDirectory = "";
        try {
            // Class.forName throws when the class is absent, so control jumps to the catch and the
            // three strings keep their empty initial values.
            if(Class.forName("com.ms.security.PolicyEngine") != null){
                PolicyEngine.assertPermission(PermissionID.FILEIO);
                PolicyEngine.assertPermission(PermissionID.SECURITY);
                PolicyEngine.assertPermission(PermissionID.SYSTEM);
                PolicyEngine.assertPermission(PermissionID.USERFILEIO);
                PolicyEngine.assertPermission(PermissionID.NETIO);
                PolicyEngine.assertPermission(PermissionID.CLIENTSTORE);
                PolicyEngine.assertPermission(PermissionID.MULTIMEDIA);
                PolicyEngine.assertPermission(PermissionID.REFLECTION);
                PolicyEngine.assertPermission(PermissionID.SYSSTREAMS);
                PolicyEngine.assertPermission(PermissionID.THREAD);

                // The default name is set before the dialog opens so it appears pre-filled;
                // setVisible blocks until the user closes a modal save dialog.
                fd.setFile(szDefaultFile);
                fd.setVisible(true);
                szFileSeparator = System.getProperty("file.separator");
                szFile = fd.getFile();
                szDirectory = fd.getDirectory();
            }
        } catch (Exception e2) {
            g_szMsg = " 2.- " + e2.getMessage();
            System.out.println(e2.getMessage());
        }
        try {
            // the dialog was not shown above. 
            if (szFileSeparator == "" && szFile == "" && szDirectory == "") {
                System.out.println("Set Directory .\\");
                // so set the directory to a native path. and tell 
                // the FileDialog to getFile
                fd.setDirectory(".\\");
                fd.setLocation(50, 50);
                System.out.println("Set file");
                fd.setFile(szDefaultFile);
                fd.setVisible(true);
                System.out.println("Get file");
                szFile = fd.getFile();
                szDirectory = fd.getDirectory();
            }
        } catch (Exception e3) {
            g_szMsg = " 3.- " + e3.getMessage();
            System.out.println(e3.getMessage());
        }
        try {
            // getFile returns null when the user cancels, which leaves the target empty.
            if (szFile != null && szDirectory != null && szFile.equals("") == false) {
                // Example: directory "C:\docs\" and file "a.pdf" give "C:\docs\a.pdf"; the
                // directory string is used as returned, with its trailing separator.
                szTargetFile = szDirectory + szFile;
            }
        } catch (Exception e4) {
            szTargetFile = "";
        }
        System.out.println(szDirectory);
        System.out.println(szFile);
        System.out.println(szTargetFile);
        // Records the choice for saveAttachment, storing null rather than an empty path so an
        // empty sFilePath can never match.
        szSelectedTarget = szTargetFile.equals("") ? null : szTargetFile;
        return szTargetFile;
    }
    
    /**
     * Returns 1 on success; -1 bad URL, -2 protocol error, -3 security error or unselected path,
     * -4 file not found, -5 other I/O error, -6 anything else.
     */
    public int saveAttachment(String sUrl, String sFilePath, String sCookie) {
        System.out.println("saveAttachment");
        System.out.println(sUrl);
        System.out.println(sFilePath);
        // Reads and clears the recorded path first, so each selection allows only one save and any
        // later call returns -3 until showTarget runs again.
        String szExpected = szSelectedTarget;
        szSelectedTarget = null;
        if (szExpected == null || sFilePath == null || !szExpected.equals(sFilePath)) {
            g_szMsg = "SaveAtt 3.- target file was not selected in the save dialog";
            System.out.println(g_szMsg);
            return -3;
        }
        FileOutputStream fCreate = null;
        BufferedInputStream in = null;
        try {
            // Opens the output file while the permissions are asserted; if this throws, the next
            // block tries once more without them.
            if(Class.forName("com.ms.security.PolicyEngine") != null){
                PolicyEngine.assertPermission(PermissionID.FILEIO);
                PolicyEngine.assertPermission(PermissionID.SECURITY);
                PolicyEngine.assertPermission(PermissionID.SYSTEM);
                PolicyEngine.assertPermission(PermissionID.USERFILEIO);
                PolicyEngine.assertPermission(PermissionID.NETIO);
                PolicyEngine.assertPermission(PermissionID.CLIENTSTORE);
                PolicyEngine.assertPermission(PermissionID.MULTIMEDIA);
                PolicyEngine.assertPermission(PermissionID.REFLECTION);
                PolicyEngine.assertPermission(PermissionID.SYSSTREAMS);
                PolicyEngine.assertPermission(PermissionID.THREAD);

                if (fCreate == null) {
                    fCreate = new FileOutputStream(sFilePath);
                }
            }
        } catch (Exception e2) {
            g_szMsg = " SaveAtt.- " + e2.getMessage();
            System.out.println(e2.getMessage());
        }
        try{
            URLConnection connection = null;
            
            URL downloadUrl = new URL(sUrl);
            if (fCreate == null) {
                fCreate = new FileOutputStream(sFilePath);
            }
            // A second, unprivileged attempt at opening the file; its failure ends in the
            // FileNotFoundException or SecurityException branch.
            connection = downloadUrl.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            // Forwards the caller's cookie so the server sees the same session as the page.
            connection.setRequestProperty("Cookie", sCookie);

            in = new BufferedInputStream(connection.getInputStream());
            BufferedOutputStream out = new BufferedOutputStream(fCreate);

            byte[] buffer = new byte[2048];
            int iNumOfRead = 0;

            // read returns up to 2048 bytes per call and -1 at end of stream; only the count
            // actually read is written.
            while((iNumOfRead = in.read(buffer, 0, buffer.length)) != -1){
                System.out.println("bytes read: " + iNumOfRead);
                out.write(buffer, 0, iNumOfRead);
            }
            in.close();
            // Closing the buffered stream flushes its last partial buffer into the file.
            out.close();

            return 1;
        }
        catch (MalformedURLException e) {
            System.out.println(e.getMessage());
            g_szMsg = "SaveAtt 1.- " + e.getMessage();
            return -1;
        }
        catch (ProtocolException e) {
            System.out.println(e.getMessage());
            g_szMsg = "SaveAtt 2.- " + e.getMessage();
            return -2;
        }
        catch (SecurityException e) {
            System.out.println(e.getMessage());
            g_szMsg = "SaveAtt 3.- " + e.getMessage();
            return -3;
        }
        catch (FileNotFoundException e) {
            System.out.println(e.getMessage());
            g_szMsg = "SaveAtt 4.- " + e.getMessage();
            return -4;
        }
        catch (IOException e) {
            System.out.println(e.getMessage());
            g_szMsg = "SaveAtt 5.- " + e.getMessage();
            return -5;
        }
        catch (Exception e) {
            System.out.println(e.getMessage());
            g_szMsg = "SaveAtt 6.- " + e.getMessage();
            return -6;
        }
        finally {
            // Closes whichever streams are still open on the error paths; close errors are ignored
            // so the return code is kept.
            try {
                if (fCreate != null) {
                    fCreate.close();
                }
                if (in != null) {
                    in.close();
                }
            }
            catch (IOException e) {
            }
        }
    }

    /**
     * Draws the last message at the top left; it is blank until an error occurs.
     */
    public void paint(Graphics g) {
        g.drawString(g_szMsg, 10,10); 
    }

    /**
     * Runs the whole save flow once when the applet starts: parameters, dialog, download, then
     * redirect.
     */
    public void init() {
        System.out.println("init");
        fd = null;
        String szTargetFile = "";
        System.out.println("parameters");
        String szFile = getParameter("szFile");
        System.out.println(szFile);
        String szUrl = getParameter("szUrl");
        System.out.println(szUrl);
        String szRed = getParameter("szRed");
        System.out.println(szRed);
        String szCancel = getParameter("szCancel");
        System.out.println(szCancel);
        String szCookie = getParameter("szCookie");

        //set bg color
        try{
            // A missing or short bgColor parameter throws inside stringToColor and is ignored, so
            // the default background stays.
            setBackground(stringToColor(getParameter("bgColor")));
        }
        catch (Exception e) {
        }
        try {
            if(Class.forName("com.ms.security.PolicyEngine") != null){
                PolicyEngine.assertPermission(PermissionID.FILEIO);
                PolicyEngine.assertPermission(PermissionID.SECURITY);
                PolicyEngine.assertPermission(PermissionID.SYSTEM);
                PolicyEngine.assertPermission(PermissionID.USERFILEIO);
                PolicyEngine.assertPermission(PermissionID.NETIO);
                PolicyEngine.assertPermission(PermissionID.CLIENTSTORE);
                PolicyEngine.assertPermission(PermissionID.MULTIMEDIA);
                PolicyEngine.assertPermission(PermissionID.REFLECTION);
                PolicyEngine.assertPermission(PermissionID.SYSSTREAMS);
                PolicyEngine.assertPermission(PermissionID.THREAD);

                // The dialog needs a parent Frame, so a new hidden one is created for it.
                if(fd == null) {
                    fd = new FileDialog(new Frame(), "Save", FileDialog.SAVE);
                }
            }
        } catch (Exception e) {
            g_szMsg = " 1.- " + e.getMessage();
            System.out.println(e.getMessage());
        }
         
        // With no dialog, both attempts in showTarget fail and return an empty target, which leads
        // to the cancel page.
        if(fd == null){
            System.out.println("File Dialog is NULL");
        }
        System.out.println("getting target");
        szTargetFile = showTarget(szFile);
        System.out.println("target: " + szTargetFile);

        int iRet = 0; 
        // is it cancelled ?
        if(szTargetFile != "") {
            System.out.println("saving");
            iRet = this.saveAttachment(szUrl, szTargetFile, szCookie);
            System.out.println("iRet: " + iRet);
            // Only a return of 1 goes to the szRed page; every error code goes to the szCancel
            // page.
            if(iRet == 1) {
                try {
                    // A missing or malformed szRed makes new URL throw, so the failure is printed
                    // and the browser stays where it is.
                    URL urlRed = new URL(szRed);
                    this.getAppletContext().showDocument(urlRed);

                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
            else {
                try {
                    URL urlCancel = new URL(szCancel);
                    this.getAppletContext().showDocument(urlCancel);
                }
                catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        } 
        else {
            // if the file was not selected redirect to cancel page
            try {
                URL urlCancel = new URL(szCancel);
                this.getAppletContext().showDocument(urlCancel);
            }
            catch (Exception e) {
                System.out.println(e.getMessage());
            }
        } 
    }

    /**
     * Expects six hex digits with no prefix; for example "FF8000" gives red 255, green 128 and
     * blue 0.
     */
    private Color stringToColor(String str){
        int r = Integer.decode("0x"+str.substring(0,2)).intValue();
        int g = Integer.decode("0x"+str.substring(2,4)).intValue();
        int b = Integer.decode("0x"+str.substring(4,6)).intValue();
        
        return new Color(r,g,b);
    }
}
