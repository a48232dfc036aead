package dvns.milan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Desktop;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import smtpstub.SmtpReceiver;

/**
 * Email Support and Upload File of the Help menu, against the server stand-in and the SMTP
 * receiver.
 */
public class HelpMenuTest {
    private MilanApp _app;
    private SmtpReceiver _smtp;
    private File _mail;

    @Before
    public void start() throws Exception {
        StandIn.start();
        _mail = Files.createTempDirectory("milan-mail").toFile();
        // With port 0 passed in, the port actually used is read back with getPort for the mail
        // properties.
        _smtp = new SmtpReceiver(0, _mail).start();
        // These are set before the program is made, so that its mail goes to the local receiver.
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(_smtp.getPort()));
        _app = StandIn.app();
    }

    @After
    public void stop() throws Exception {
        StandIn.closeAll();
        _smtp.stop();
        StandIn.stop();
    }

    /** The text of the messages the receiver saved. */
    private String mail() throws Exception {
        String all = "";
        // This waits up to five seconds, but only for the first file; any message saved later is
        // missed.
        for (int i = 0; i < 50 && _mail.listFiles().length == 0; i++) Thread.sleep(100);
        // Every saved file is read as UTF-8; the result is empty when none arrived.
        for (File f : _mail.listFiles()) all += new String(Files.readAllBytes(f.toPath()), "UTF-8");
        return all;
    }

    @Test(timeout = 60000)
    public void emailSupportReachesTheMailReceiver() throws Exception {
        StandIn.clickMenu(_app, "Help", "Email Support");
        Window form = StandIn.window("Email Support");
        StandIn.find(form, JTextArea.class).setText("The cockpit looks fine.");
        StandIn.press(StandIn.button(form, "OK"));
        Window sent = form;
        // The form and the confirmation share a title, so this polls up to ten seconds for a
        // window other than the form.
        for (int i = 0; i < 100 && sent == form; i++) {
            Thread.sleep(100);
            sent = StandIn.window("Email Support");
        }
        assertEquals("Your message has been sent.", StandIn.labels(sent).trim());
        String mail = mail();
        assertTrue(mail, mail.contains("The cockpit looks fine.") && mail.contains("admin@example.com"));
    }

    @Test(timeout = 60000)
    public void uploadFileReachesTheServer() throws Exception {
        // The name has a space and parentheses. The final assertion strips everything but letters,
        // digits and dots to get the name the server keeps.
        File file = File.createTempFile("scan (1)", ".txt");
        Files.write(file.toPath(), "page one".getBytes("UTF-8"));
        StandIn.clickMenu(_app, "Help", "Upload File");
        final JFileChooser chooser = StandIn.find(StandIn.window("Upload a file"), JFileChooser.class);
        chooser.setSelectedFile(file);
        // approveSelection acts as if the chooser's approve button had been pressed.
        chooser.approveSelection();
        Window done = StandIn.window("Information");
        assertEquals("File successfully uploaded!", StandIn.labels(done).trim());
        StandIn.press(StandIn.button(done, "OK"));
        // Support hears of the upload under the name the server keeps.
        assertTrue(mail().contains(file.getName().replaceAll("[^0-9A-Za-z\\.]", "")));
    }

    /**
     * Help Website hands its address to the desktop's browser: under a session bus, GIO opens it
     * with the handler of http registered in XDG_DATA_HOME, here one that writes it to a file.
     */
    @Test(timeout = 60000)
    public void helpWebsiteOpensTheAddressInTheBrowser() throws Exception {
        // The test is skipped unless XDG_DATA_HOME is set, has no applications folder yet and
        // browsing is supported, so an existing desktop's handlers are never overwritten.
        String data = System.getenv("XDG_DATA_HOME");
        // only in a data folder of its own, as .ci/run gives
        Assume.assumeTrue(data != null && !new File(data, "applications").exists()
                && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE));
        File opened = new File(_mail, "opened.txt");
        File browser = new File(_mail, "browser.sh");
        // The script writes its first argument, the address, into opened.txt.
        Files.write(browser.toPath(), ("#!/bin/sh\necho \"$1\" > " + opened + "\n").getBytes("UTF-8"));
        browser.setExecutable(true);
        File apps = new File(data, "applications");
        apps.mkdirs();
        Files.write(new File(apps, "milan-browser.desktop").toPath(), ("[Desktop Entry]\nType=Application\nName=Browser\nExec="
                + browser + " %u\nMimeType=x-scheme-handler/http;\n").getBytes("UTF-8"));
        // The cache maps the http scheme to the desktop entry written just above.
        Files.write(new File(apps, "mimeinfo.cache").toPath(), "[MIME Cache]\nx-scheme-handler/http=milan-browser.desktop;\n".getBytes("UTF-8"));
        StandIn.clickMenu(_app, "Help", "Help Website");
        // This waits up to ten seconds for the script to write the file.
        for (int i = 0; i < 100 && opened.length() == 0; i++) Thread.sleep(100);
        assertEquals("http://clinic-app.example/support.php\n", new String(Files.readAllBytes(opened.toPath()), "UTF-8"));
    }
}
