// Stand-in for the SMS billing service, which is not rebuilt here. It sends nothing and answers
// unpaid; only a test sets paid.
import javax.microedition.midlet.MIDlet;

public class SmsSender {
    static boolean paid = false;

    public SmsSender(MIDlet midlet) {
    }

    public boolean send() {
        return paid;
    }
}
