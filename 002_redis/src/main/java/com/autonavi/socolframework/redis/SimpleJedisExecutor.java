package com.autonavi.socolframework.redis;

import java.util.List;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Transaction;

/**
 * Binds every callback to one Jedis connection. A Jedis instance is not thread-safe, so one
 * executor serves one thread at a time.
 */
public class SimpleJedisExecutor implements JedisExecutor {

    private final Jedis jedis;

    public SimpleJedisExecutor(Jedis jedis) {
        this.jedis = jedis;
    }

    @Override
    public <T> T execute(Callback<T> cb) {
        return cb.execute(jedis);
    }

    @Override
    public void execute(CallbackNoResult cb) {
        cb.execute(jedis);
    }

    @Override
    public List<Object> execute(PipelineCallback cb) {
        // Commands are buffered until syncAndReturnAll sends them, so replies are read only after
        // the callback returns.
        Pipeline pipeCmd = jedis.pipelined();
        cb.execute(pipeCmd);
        return pipeCmd.syncAndReturnAll();
    }

    @Override
    public void execute(PipleCallbackNoResult cb) {
        Pipeline pipeCmd = jedis.pipelined();
        cb.execute(pipeCmd);
        pipeCmd.sync();
    }

    @Override
    public List<Object> execute(TransactionCallback cb) {
        // Commands issued inside the callback are queued after MULTI and run together at exec.
        Transaction txCmd = jedis.multi();
        cb.execute(txCmd);
        return txCmd.exec();
    }

    @Override
    public <T> T execute(MultiKeyCallback<T> cb) {
        return cb.execute(jedis);
    }

    @Override
    public <T> T execute(BasicCallback<T> cb) {
        return cb.execute(jedis);
    }

    @Override
    public void execute(BasicCallbackNoResult cb) {
        cb.execute(jedis);
    }

    @Override
    public void execute(MultiKeyCallbackNoResult cb) {
        cb.execute(jedis);
    }
}
