import java.util.Date;
import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

/** Test only: registered for sms://, accepts every message, so a purchase is paid. */
public class PaidSms extends ConnectorAdapter implements MessageConnection, TextMessage {
    /**
     * Static, so one count covers every connection opened. Nothing here resets it, so it counts
     * every send since the class loaded.
     */
    static int sent;
    String address, text;
    static void register() { ImplFactory.registerGCF("sms", new PaidSms()); }
    public Connection open(String name, int mode, boolean timeouts) { return new PaidSms(); }
    /**
     * The connection hands itself out as the message, so the address and text set on it stay on
     * the connection. The type argument is ignored.
     */
    public Message newMessage(String type) { return this; }
    public Message newMessage(String type, String address) { this.address = address; return this; }
    public int numberOfSegments(Message m) { return 1; }
    /**
     * No message ever arrives.
     */
    public Message receive() { return null; }
    public void send(Message m) { sent++; }
    public void setMessageListener(MessageListener l) {}
    public void close() {}
    public String getAddress() { return address; }
    public void setAddress(String a) { address = a; }
    public Date getTimestamp() { return null; }
    public String getPayloadText() { return text; }
    public void setPayloadText(String t) { text = t; }
}
