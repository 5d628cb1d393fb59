/*
 * Keeps one channel pool per host and chooses among them by a balancing policy. doConnect opens a
 * pool only for a host not yet in the map and appends that host to an ordered list. done registers
 * this object with the JMicroRabbit singleton. The map and the list are static, so all instances
 * share them.
 */
package com.rabbitmq.inst;

import app.worker.BalancingOptions;

import com.rabbitmq.ChannelPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RabbitInstance {
	private static final Map<String, ChannelPool> map = new HashMap<>();
	private static final List<String> hosts = new ArrayList<>();
	private BalancingOptions balancing = BalancingOptions.ROUND_ROBIN;
	private int rrIndex;
	
	public RabbitInstance setBalancing(BalancingOptions balancing) {
		this.balancing = balancing;
		return this;
	}
	
	public RabbitInstance doConnect(List<RabbitConfig> confs) {
		for(RabbitConfig conf : confs) {
			doConnect(conf);
		}
		return this;
	}
	
	public RabbitInstance doConnect(RabbitConfig conf) {
		ChannelPool cpool = map.get(conf.host);
		if(cpool == null) {
			cpool = ChannelPool.doConnect(conf.host, conf.port, conf.username, conf.password, conf.uri, conf.pollSize);
			map.put(conf.host, cpool);
			hosts.add(conf.host);
		}
		return this;
	}
	
	boolean isConnected() {
		return !hosts.isEmpty();
	}
	
	public void done() {
		JMicroRabbit.getInstance().init(this);
	}
	
	public synchronized ChannelPool pickChannelPool() {
		try {
			switch (balancing) {
			case RANDOM:
			case LOWEST_LOAD:
			case STICKY:
				// RANDOM, LOWEST_LOAD and STICKY all take a random index in [0, size).
				int rand = (int) (Math.random() * hosts.size());
				return map.get(hosts.get(rand));
			case ROUND_ROBIN:
				// The index advances before it is read: with 3 hosts and rrIndex 0, picks go to
				// index 1, then 2, then 0.
				this.rrIndex = (this.rrIndex + 1) % hosts.size();
				return map.get(hosts.get(this.rrIndex));
			}
		} catch (Exception e) {
			// With no hosts, the modulo or get throws, and the method then returns null.
			e.printStackTrace();
		}
		return null;
	}
	
	public synchronized ChannelPool pickChannelPool(String host) {
		return map.get(host);
	}
}
