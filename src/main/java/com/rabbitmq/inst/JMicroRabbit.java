/*
 * Process-wide singleton that hands out channel pools after RabbitInstance.done registers an
 * instance through init. Each getChannel first checks that an instance exists and has at least one
 * host, then lets that instance pick the pool.
 */
package com.rabbitmq.inst;

import com.rabbitmq.ChannelPool;

public class JMicroRabbit {

	private JMicroRabbit(){
		
	}
	private RabbitInstance inst;
	
	public void init(RabbitInstance inst) {
		this.inst = inst;
	}
	
	public ChannelPool getChannel() throws Exception {
		verifyInstance();
		return inst.pickChannelPool();
	}
	
	public ChannelPool getChannel(String host) throws Exception {
		verifyInstance();
		return inst.pickChannelPool(host);
	}

    public static JMicroRabbit getInstance() {
        return JMicroRabbitHolder.INSTANCE;
    }

    /**
     * Loaded only on the first getInstance call, and class initialization creates INSTANCE once.
     */
    private static class JMicroRabbitHolder {

        private static final JMicroRabbit INSTANCE = new JMicroRabbit();
    }
    
    /**
     * Throws when init was never called or no host is connected; it picks no pool.
     */
    private void verifyInstance() throws Exception {
    	if(inst == null || !inst.isConnected()) {
    		throw new Exception("RabbitMQ is not inited. Please init RabbitMQ before using.");
    	}
    }
}
