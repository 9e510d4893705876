package com.redhat.messaging;

import static org.junit.Assert.*;

import java.util.Properties;

import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;
import javax.naming.NamingException;

import org.junit.Test;

public class ServiceLocatorTest {
  private final ServiceLocator locator = ServiceLocator.getInstance();

  @Test
  public void defaultInstanceUsesConfJndiProperties() {
    assertEquals("vm://localhost?broker.persistent=false",
      locator.getJNDIProperties().getProperty("java.naming.provider.url"));
  }

  @Test
  public void connectionFactoriesByJndiName() throws Exception {
    assertNotNull(locator.getConnectionFactory("ConnectionFactory"));
    assertTrue(locator.getQueueConnectionFactory("QueueConnectionFactory")
      instanceof QueueConnectionFactory);
    assertTrue(locator.getTopicConnectionFactory("TopicConnectionFactory")
      instanceof TopicConnectionFactory);
  }

  @Test
  public void destinationsByJndiName() throws Exception {
    assertSame(locator.getDestination("dynamicQueues/cached"),
      locator.getDestination("dynamicQueues/cached"));
    assertEquals("orders", locator.getQueue("dynamicQueues/orders").getQueueName());
    assertEquals("news", locator.getTopic("dynamicTopics/news").getTopicName());
  }

  @Test(expected = NamingException.class)
  public void unknownNameThrowsNamingException() throws Exception {
    locator.getDestination("noSuchDestination");
  }

  @Test
  public void locatorForOtherSettings() throws Exception {
    Properties env = new Properties();
    env.putAll(locator.getJNDIProperties());
    env.setProperty("queue.replies", "REPLIES");
    ServiceLocator other = new ServiceLocator(env);
    assertEquals("REPLIES", other.getQueue("replies").getQueueName());
    other.close();
  }
}
