/*
 * Tests AbstractProducer.notifyObservers through an anonymous subclass that resolves its factory
 * and destinations with the shared ServiceLocator and rethrows lookup failures unchecked. Before
 * each test a started connection has a consumer on a dynamic reply queue, and after each test that
 * connection is closed. One test checks the reply: a BytesMessage whose "name" property is the
 * responder name and whose body is the serialized request map with the elapsed time added under
 * that name. The other checks that a map that cannot be serialized raises a JMSException, sends
 * nothing and leaves no extra broker client behind.
 */
package com.redhat.server.mdb;

import static org.junit.Assert.*;

import java.util.HashMap;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.broker.BrokerRegistry;
import org.apache.commons.lang.SerializationUtils;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.redhat.messaging.ServiceLocator;

public class AbstractProducerTest {
  /**
   * The dynamic prefix makes the lookup create the queue "testReplies", so nothing has to be
   * declared beforehand.
   */
  private static final String REPLIES = "dynamicQueues/testReplies";

  private final AbstractProducer responder = new AbstractProducer() {
    protected Logger getLogger() { return Logger.getLogger(AbstractProducerTest.class); }
    protected String getUserID() { return null; }
    protected String getPassword() { return null; }
    public String getResponderName() { return "testResponder"; }
    // Lookup exceptions are wrapped unchecked, so a failed lookup still ends the test with its
    // cause attached.
    public ConnectionFactory getConnectionFactory() {
      try {
        return ServiceLocator.getInstance().getConnectionFactory("ConnectionFactory");
      } catch (Exception e) { throw new RuntimeException(e); }
    }
    public Destination getDestination(String jndiName) {
      try {
        return ServiceLocator.getInstance().getDestination(jndiName);
      } catch (Exception e) { throw new RuntimeException(e); }
    }
  };
  private Connection connection;
  private MessageConsumer consumer;

  @Before
  public void listen() throws Exception {
    connection = responder.getConnectionFactory().createConnection();
    // The connection is started before the tests run, because a stopped connection would leave
    // receive waiting until its timeout.
    connection.start();
    consumer = connection.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(responder.getDestination(REPLIES));
  }

  @After
  public void stop() throws Exception {
    connection.close();
  }

  /**
   * Builds only the two entries every request needs: where to reply and when the request started,
   * in epoch milliseconds.
   */
  private HashMap<String, Object> request(long start) {
    HashMap<String, Object> map = new HashMap<String, Object>();
    map.put(AbstractProducer.REPLY_DESTINATION, REPLIES);
    map.put("start", start);
    return map;
  }

  @Test
  @SuppressWarnings("unchecked")
  public void replyHoldsElapsedTimeUnderResponderName() throws Exception {
    // Backdating the start by 250 ms means the reported elapsed time must be at least 250. The
    // 5000 upper bound matches the receive timeout.
    HashMap<String, Object> map = request(System.currentTimeMillis() - 250);
    map.put("item", "a");
    responder.notifyObservers(map);
    BytesMessage reply = (BytesMessage) consumer.receive(5000);
    assertEquals("testResponder", reply.getStringProperty("name"));
    byte[] body = new byte[(int) reply.getBodyLength()];
    reply.readBytes(body);
    HashMap<String, Object> received = (HashMap<String, Object>) SerializationUtils.deserialize(body);
    // The cast to Long fails unless the elapsed time is stored as a Long under the responder's
    // name. The "item" entry must come back unchanged next to it.
    long elapsed = (Long) received.get("testResponder");
    assertTrue(elapsed >= 250 && elapsed < 5000);
    assertEquals("a", received.get("item"));
  }

  @Test
  public void unserializableValueThrowsAndClosesConnection() throws Exception {
    HashMap<String, Object> map = request(System.currentTimeMillis());
    // A plain Object is not Serializable, so serializing the map fails before any reply can be
    // sent.
    map.put("item", new Object());
    try {
      responder.notifyObservers(map);
      fail();
    } catch (JMSException e) {
      // receiveNoWait returns null at once when no message is waiting, which shows that no partial
      // reply went out.
      assertNull(consumer.receiveNoWait());
      // The only client left on the broker is this test's own connection, so the producer's
      // connection must have been closed after the failure.
      assertEquals(1, BrokerRegistry.getInstance().findFirst().getBroker().getClients().length);
    }
  }
}
