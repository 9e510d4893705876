/*
 * Tests ServiceLocator on the shared instance and on locators built from their own Properties. The
 * shared instance's JNDI settings point at an in-VM ActiveMQ broker without persistence, and the
 * tests resolve connection factories, queues and topics by name through it. A custom
 * InitialContextFactory, which returns a fresh queue on every lookup, shows that getDestination
 * caches its result and getQueue does not. The remaining tests cover unknown names and locators
 * built from modified settings.
 */
package com.redhat.messaging;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Properties;

import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.apache.activemq.command.ActiveMQQueue;
import org.junit.Test;

public class ServiceLocatorTest {
  /**
   * One singleton serves every test, so tests that use it share its state.
   */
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

  /** Naming that makes a new queue on every lookup, so that only a cache returns the same one. */
  public static class NewQueueEachLookup implements InitialContextFactory {
    /**
     * Every method called on this proxy returns a new ActiveMQQueue named after its first
     * argument. Two lookups of "a" therefore yield two distinct objects.
     */
    public Context getInitialContext(Hashtable<?, ?> env) {
      return (Context) Proxy.newProxyInstance(null, new Class<?>[] { Context.class },
        (proxy, method, args) -> new ActiveMQQueue(String.valueOf(args[0])));
    }
  }

  @Test
  public void onlyGetDestinationIsCached() throws Exception {
    Properties env = new Properties();
    env.setProperty(Context.INITIAL_CONTEXT_FACTORY, NewQueueEachLookup.class.getName());
    ServiceLocator other = new ServiceLocator(env);
    // The two results can only be the same object if getDestination kept the first lookup, because
    // the naming context never repeats an object.
    assertSame(other.getDestination("a"), other.getDestination("a"));
    assertNotSame(other.getQueue("a"), other.getQueue("a"));
  }

  @Test
  public void destinationsByJndiName() throws Exception {
    // ActiveMQ's "dynamicQueues/" and "dynamicTopics/" prefixes create the destination named by
    // the rest of the JNDI name.
    assertEquals("orders", locator.getQueue("dynamicQueues/orders").getQueueName());
    assertEquals("news", locator.getTopic("dynamicTopics/news").getTopicName());
  }

  @Test(expected = NamingException.class)
  public void unknownNameThrowsNamingException() throws Exception {
    // A name that is bound in neither the properties nor a dynamic prefix makes the lookup fail.
    locator.getDestination("noSuchDestination");
  }

  @Test
  public void locatorForOtherSettings() throws Exception {
    Properties env = new Properties();
    // Copying the shared settings keeps the same context factory and broker URL. Only the added
    // binding differs.
    env.putAll(locator.getJNDIProperties());
    // ActiveMQ's context factory reads "queue.<jndiName>" entries, so JNDI name "replies" resolves
    // to the physical queue "REPLIES".
    env.setProperty("queue.replies", "REPLIES");
    ServiceLocator other = new ServiceLocator(env);
    assertEquals("REPLIES", other.getQueue("replies").getQueueName());
    other.close();
  }
}
