/*
 * Base for senders of reply messages, where subclasses supply the logger, credentials, connection
 * factory, destination lookup and responder name. notifyObservers stamps the incoming map with
 * elapsed time, serializes the whole map into a BytesMessage and sends it to the destination named
 * by its replyDestination entry.
 */
package com.redhat.server.mdb;

import java.util.HashMap;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.commons.lang.SerializationUtils;
import org.apache.log4j.Logger;

public abstract class AbstractProducer {
  abstract protected Logger getLogger();
  abstract protected String getUserID();
  abstract protected String getPassword();
  abstract public ConnectionFactory getConnectionFactory()
  throws JMSException;
  abstract public Destination getDestination(String jndiName)
  throws JMSException;
  abstract public String getResponderName();

  // constants
  public static final String REPLY_DESTINATION = "replyDestination";

  protected AbstractProducer() {
  }

  protected void notifyObservers(HashMap<String, Object> message) 
  throws JMSException {
  	// The map must hold a Long under "start", and a missing entry fails on unboxing. With start
  	// 1000 and a clock of 1250, the responder name maps to 250.
  	long start = (Long) message.get("start");
  	message.put(getResponderName(),
  	  System.currentTimeMillis() - start);
    getLogger().info(message.toString());
    String jndiName = (String) message.get(REPLY_DESTINATION);
    Connection connection =
    	getConnectionFactory().createConnection(getUserID(), getPassword());
    try {
    Session session =
      connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    MessageProducer sender =
      session.createProducer(getDestination(jndiName));

    BytesMessage msg = session.createBytesMessage();
    // A serialization failure is logged and thrown as a JMSException; nothing is sent.
    try {
    msg.writeBytes(SerializationUtils.serialize(message));
    } catch (Exception e) {
    	getLogger().error("notifyObservers()", e);
    	throw (JMSException) new JMSException(e.toString()).initCause(e);
    }
    // The name property lets receivers see which responder answered without deserializing the
    // body.
    msg.setStringProperty("name", getResponderName());
    sender.send(msg);
    getLogger().info("response message sent.");
    sender.close();
    session.close();
    } finally {
    // Closing the connection here also closes its session and producer when an earlier step
    // throws.
    connection.close();
    }
  }
}
