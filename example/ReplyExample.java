/*
 * Looks up the broker's connection factory and the reply destination named by the first argument,
 * starts a consumer there, and only then sends the request. The request map carries the reply
 * destination's name, the remaining key=value arguments and a start timestamp, and goes to
 * notifyObservers from AbstractProducer. The program then waits for one BytesMessage, reads and
 * deserializes its body, and prints the message's "name" property and the resulting map.
 */
import java.util.HashMap;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.naming.NamingException;

import org.apache.commons.lang.SerializationUtils;
import org.apache.log4j.Logger;

import com.redhat.messaging.ServiceLocator;
import com.redhat.server.mdb.AbstractProducer;

/**
 * Sends one timed reply through a responder and prints what the consumer on the reply destination
 * received. Arguments: the reply destination's JNDI name, then key=value entries for the map.
 */
public class ReplyExample extends AbstractProducer {
  protected Logger getLogger() { return Logger.getLogger(ReplyExample.class); }
  protected String getUserID() { return null; }
  protected String getPassword() { return null; }
  public String getResponderName() { return "exampleResponder"; }

  public ConnectionFactory getConnectionFactory() throws JMSException {
    try {
      return ServiceLocator.getInstance().getConnectionFactory("ConnectionFactory");
    } catch (NamingException e) {
      // Both lookups turn a NamingException into a JMSException that keeps it as the cause, so
      // callers handle one checked exception type.
      throw (JMSException) new JMSException(e.getMessage()).initCause(e);
    }
  }

  public Destination getDestination(String jndiName) throws JMSException {
    try {
      return ServiceLocator.getInstance().getDestination(jndiName);
    } catch (NamingException e) {
      throw (JMSException) new JMSException(e.getMessage()).initCause(e);
    }
  }

  public static void main(String[] args) throws Exception {
    ReplyExample responder = new ReplyExample();
    Connection connection = responder.getConnectionFactory().createConnection();
    // A JMS connection delivers nothing to its consumers until it is started, so receive below
    // depends on this call.
    connection.start();
    Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    MessageConsumer consumer = session.createConsumer(responder.getDestination(args[0]));

    HashMap<String, Object> map = new HashMap<String, Object>();
    map.put(AbstractProducer.REPLY_DESTINATION, args[0]);
    for (int i = 1; i < args.length; i++) {
      // A limit of 2 splits only at the first '=', so "q=a=b" gives key "q" and value "a=b". An
      // argument without '=' is stored with an empty value.
      String[] entry = args[i].split("=", 2);
      map.put(entry[0], entry.length > 1 ? entry[1] : "");
    }
    // The timestamp is put after the argument loop, so a "start=..." argument is overwritten. An
    // argument named like REPLY_DESTINATION would replace the first argument, because that entry
    // is put first.
    map.put("start", System.currentTimeMillis());
    responder.notifyObservers(map);

    // Blocks for at most 5000 ms waiting for the reply.
    BytesMessage reply = (BytesMessage) consumer.receive(5000);
    // The array is sized to the whole body, so one readBytes call copies it all.
    byte[] body = new byte[(int) reply.getBodyLength()];
    reply.readBytes(body);
    System.out.println("name: " + reply.getStringProperty("name"));
    System.out.println("map: " + SerializationUtils.deserialize(body));
    connection.close();
  }
}
