package unnamed;

import Main.MORANGE;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements TextMessageSender{

/**
 * Returns true only after send completes; any exception is logged and the result is false.
 */
public final boolean send(final String number, final String text){
	MessageConnection c = null;
	TextMessage t = null;
	try{
		c = (MessageConnection) Connector.open("sms://" + number);
		t = (TextMessage) c.newMessage(MessageConnection.TEXT_MESSAGE);
		t.setPayloadText(text);
		c.send(t);
		return (true);
	}
	catch(final Exception e){
		MORANGE.instance.log.logLine("sendSms: " + e);
	}
	return (false);
}

}
