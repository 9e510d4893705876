/*
 * Wraps one JNDI InitialContext to look up JMS connection factories, queues, topics and
 * destinations by name, and keeps a shared default instance built at class load from
 * /conf/jndi.properties on the classpath. Only getDestination caches its results, in a map locked
 * on itself; every other lookup queries the context each time. close releases the context, and
 * finalize calls close.
 */
package com.redhat.messaging;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class ServiceLocator {
  private static final Logger log = Logger.getLogger(ServiceLocator.class);

  private static ServiceLocator serviceLocator;
  private InitialContext        ic;
  private HashMap<String, Destination> destinationMap;
  private Properties jndiProperties;

  // default instance built from the JNDI settings on the classpath
  static {
    try {
      // If the resource is absent the stream is null and load throws, so the catch below logs it
      // and getInstance then returns null.
      InputStream inStream = ServiceLocator.class.getResourceAsStream("/conf/jndi.properties");
      Properties jndi = new Properties();
      jndi.load(inStream);
      inStream.close();
      log.info(jndi);
      serviceLocator = new ServiceLocator(jndi);
    } catch (Exception ex) {
      log.warn("static block", ex);
    }
  }

  public static final ServiceLocator getInstance() {
    return serviceLocator;
  }

  public ServiceLocator(Properties env) throws NamingException {
    ic = new InitialContext(env);
    jndiProperties = env;
    destinationMap = new HashMap<String, Destination>();
  }

  public ConnectionFactory getConnectionFactory(String connectionFactory) throws NamingException {
    return (ConnectionFactory) ic.lookup(connectionFactory);
  }

  public Destination getDestination(String destinationName) throws NamingException {
    Destination destination = null;
    synchronized(destinationMap) {
      destination = destinationMap.get(destinationName);
      if (null != destination) {
        return destination;
      }
    }
    // The lookup runs outside the lock, so two threads missing on the same name may both query
    // JNDI; the later put replaces the earlier entry.
    destination = (Destination) ic.lookup(destinationName);
    synchronized(destinationMap) {
      destinationMap.put(destinationName, destination);
    }
    return destination;
  }

  public QueueConnectionFactory getQueueConnectionFactory(String qConnFactoryName) throws NamingException {
    return (QueueConnectionFactory) ic.lookup(qConnFactoryName);
  }

  public Queue getQueue(String queueName) throws NamingException {
    return (Queue) ic.lookup(queueName);
  }

  public TopicConnectionFactory getTopicConnectionFactory(String topicConnFactoryName) throws NamingException {
    return (TopicConnectionFactory) ic.lookup(topicConnFactoryName);
  }

  public Topic getTopic(String topicName) throws NamingException {
    return (Topic) ic.lookup(topicName);
  }

  /**
   * Returns the same Properties object passed to the constructor, not a copy.
   */
  public Properties getJNDIProperties() { return jndiProperties; }

  public void close() {
    try {
      // Any failure while closing is ignored, so close never throws.
      ic.close();
    } catch (Exception e) {
      ;
    }
  }

  public void finalize() throws Throwable {
    try {
      close();
    } catch (Exception e) {
      ;
    }
    super.finalize();
  }
}
