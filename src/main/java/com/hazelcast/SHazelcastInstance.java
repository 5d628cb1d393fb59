/*
 * Forwards each HazelcastInstance method to one wrapped instance held in a single field, so code
 * can depend on a fixed object while the real member or client is plugged in later. In HzInstance,
 * initHz stores that instance through setHazelcastInstance. Until then the field is null and each
 * forwarding method throws NullPointerException, so callers can test isNull first. Return values,
 * exceptions and lifecycle effects all come from the wrapped instance.
 */
package com.hazelcast;

import com.hazelcast.cardinality.CardinalityEstimator;
import com.hazelcast.config.Config;
import com.hazelcast.core.ClientService;
import com.hazelcast.core.Cluster;
import com.hazelcast.core.DistributedObject;
import com.hazelcast.core.DistributedObjectListener;
import com.hazelcast.core.Endpoint;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IAtomicLong;
import com.hazelcast.core.IAtomicReference;
import com.hazelcast.core.ICacheManager;
import com.hazelcast.core.ICountDownLatch;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.IList;
import com.hazelcast.core.ILock;
import com.hazelcast.core.IMap;
import com.hazelcast.core.IQueue;
import com.hazelcast.core.ISemaphore;
import com.hazelcast.core.ISet;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.IdGenerator;
import com.hazelcast.core.LifecycleService;
import com.hazelcast.core.MultiMap;
import com.hazelcast.core.PartitionService;
import com.hazelcast.core.ReplicatedMap;
import com.hazelcast.cp.CPSubsystem;
import com.hazelcast.crdt.pncounter.PNCounter;
import com.hazelcast.durableexecutor.DurableExecutorService;
import com.hazelcast.flakeidgen.FlakeIdGenerator;
import com.hazelcast.logging.LoggingService;
import com.hazelcast.mapreduce.JobTracker;
import com.hazelcast.quorum.QuorumService;
import com.hazelcast.ringbuffer.Ringbuffer;
import com.hazelcast.scheduledexecutor.IScheduledExecutorService;
import com.hazelcast.transaction.HazelcastXAResource;
import com.hazelcast.transaction.TransactionContext;
import com.hazelcast.transaction.TransactionException;
import com.hazelcast.transaction.TransactionOptions;
import com.hazelcast.transaction.TransactionalTask;

import java.util.Collection;
import java.util.concurrent.ConcurrentMap;

public abstract class SHazelcastInstance implements HazelcastInstance {

    /**
     * The delegate. It is null until setHazelcastInstance runs, and then it is the target of every
     * call below.
     */
    private HazelcastInstance hazelcast = null;

    /**
     * Hook for receiving the started instance; HzClient and HzServer call it through HzInstance
     * after creating a client or member.
     */
    public abstract void initHz(HazelcastInstance hazelcast);

    /**
     * Swaps the delegate and returns this for chaining. Passing null puts the wrapper back into
     * the unset state, and an earlier instance is dropped without being shut down.
     */
    public SHazelcastInstance setHazelcastInstance(HazelcastInstance _hazelcast) {
        hazelcast = _hazelcast;
        return this;
    }

    /**
     * True while no delegate is set. Check this before any forwarding call, since those
     * dereference the field directly.
     */
    public boolean isNull() {
        return hazelcast == null;
    }

    /**
     * Reports the name of the wrapped member or client, not of this wrapper.
     */
    @Override
    public String getName() {
        return hazelcast.getName();
    }

    /**
     * Each name-based getter from here on passes the name straight through, so naming and lookup
     * rules are those of the wrapped instance.
     */
    @Override
    public <E> IQueue<E> getQueue(String name) {
        return hazelcast.getQueue(name);
    }

    @Override
    public <E> ITopic<E> getTopic(String name) {
        return hazelcast.getTopic(name);
    }

    @Override
    public <E> ISet<E> getSet(String name) {
        return hazelcast.getSet(name);
    }

    @Override
    public <E> IList<E> getList(String name) {
        return hazelcast.getList(name);
    }

    @Override
    public <K, V> IMap<K, V> getMap(String name) {
        return hazelcast.getMap(name);
    }

    @Override
    public <K, V> ReplicatedMap<K, V> getReplicatedMap(String name) {
        return hazelcast.getReplicatedMap(name);
    }

    @Override
    public JobTracker getJobTracker(String name) {
        return hazelcast.getJobTracker(name);
    }

    @Override
    public <K, V> MultiMap<K, V> getMultiMap(String name) {
        return hazelcast.getMultiMap(name);
    }

    @Override
    public ILock getLock(String name) {
        return hazelcast.getLock(name);
    }

    @Override
    public <E> Ringbuffer<E> getRingbuffer(String name) {
        return hazelcast.getRingbuffer(name);
    }

    @Override
    public <E> ITopic<E> getReliableTopic(String name) {
        return hazelcast.getReliableTopic(name);
    }

    @Override
    public Cluster getCluster() {
        return hazelcast.getCluster();
    }

    @Override
    public Endpoint getLocalEndpoint() {
        return hazelcast.getLocalEndpoint();
    }

    @Override
    public IExecutorService getExecutorService(String name) {
        return hazelcast.getExecutorService(name);
    }

    @Override
    public DurableExecutorService getDurableExecutorService(String name) {
        return hazelcast.getDurableExecutorService(name);
    }

    /**
     * Runs the task in a transaction of the wrapped instance with default options; a
     * TransactionException from it propagates unchanged.
     */
    @Override
    public <T> T executeTransaction(TransactionalTask<T> task) throws TransactionException {
        return hazelcast.executeTransaction(task);
    }

    @Override
    public <T> T executeTransaction(TransactionOptions options, TransactionalTask<T> task) throws TransactionException {
        return hazelcast.executeTransaction(options, task);
    }

    /**
     * Hands out a context from the wrapped instance; the caller begins, commits or rolls it back.
     */
    @Override
    public TransactionContext newTransactionContext() {
        return hazelcast.newTransactionContext();
    }

    @Override
    public TransactionContext newTransactionContext(TransactionOptions options) {
        return hazelcast.newTransactionContext(options);
    }

    @Override
    public IdGenerator getIdGenerator(String name) {
        return hazelcast.getIdGenerator(name);
    }

    @Override
    public FlakeIdGenerator getFlakeIdGenerator(String name) {
        return hazelcast.getFlakeIdGenerator(name);
    }

    @Override
    public IAtomicLong getAtomicLong(String name) {
        return hazelcast.getAtomicLong(name);
    }

    @Override
    public <E> IAtomicReference<E> getAtomicReference(String name) {
        return hazelcast.getAtomicReference(name);
    }

    @Override
    public ICountDownLatch getCountDownLatch(String name) {
        return hazelcast.getCountDownLatch(name);
    }

    @Override
    public ISemaphore getSemaphore(String name) {
        return hazelcast.getSemaphore(name);
    }

    @Override
    public Collection<DistributedObject> getDistributedObjects() {
        return hazelcast.getDistributedObjects();
    }

    /**
     * Returns the registration id produced by the wrapped instance; pass that id, not an object
     * name, to removeDistributedObjectListener.
     */
    @Override
    public String addDistributedObjectListener(DistributedObjectListener listener) {
        return hazelcast.addDistributedObjectListener(listener);
    }

    @Override
    public boolean removeDistributedObjectListener(String name) {
        return hazelcast.removeDistributedObjectListener(name);
    }

    @Override
    public Config getConfig() {
        return hazelcast.getConfig();
    }

    @Override
    public PartitionService getPartitionService() {
        return hazelcast.getPartitionService();
    }

    @Override
    public QuorumService getQuorumService() {
        return hazelcast.getQuorumService();
    }

    @Override
    public ClientService getClientService() {
        return hazelcast.getClientService();
    }

    @Override
    public LoggingService getLoggingService() {
        return hazelcast.getLoggingService();
    }

    @Override
    public LifecycleService getLifecycleService() {
        return hazelcast.getLifecycleService();
    }

    /**
     * Generic lookup by service name and object name. The cast to T is unchecked, so a wrong T
     * fails only where the caller uses the result.
     */
    @Override
    public <T extends DistributedObject> T getDistributedObject(String serviceName, String name) {
        return hazelcast.getDistributedObject(serviceName, name);
    }

    /**
     * Returns the wrapped instance's own user context map, so entries put here are visible through
     * it too.
     */
    @Override
    public ConcurrentMap<String, Object> getUserContext() {
        return hazelcast.getUserContext();
    }

    @Override
    public HazelcastXAResource getXAResource() {
        return hazelcast.getXAResource();
    }

    @Override
    public ICacheManager getCacheManager() {
        return hazelcast.getCacheManager();
    }

    @Override
    public CardinalityEstimator getCardinalityEstimator(String name) {
        return hazelcast.getCardinalityEstimator(name);
    }

    @Override
    public PNCounter getPNCounter(String name) {
        return hazelcast.getPNCounter(name);
    }

    @Override
    public IScheduledExecutorService getScheduledExecutorService(String name) {
        return hazelcast.getScheduledExecutorService(name);
    }

    @Override
    public CPSubsystem getCPSubsystem() {
        return hazelcast.getCPSubsystem();
    }

    /**
     * Shuts down the wrapped instance but keeps the reference, so isNull still reports false
     * afterwards.
     */
    @Override
    public void shutdown() {
        hazelcast.shutdown();
    }

}
