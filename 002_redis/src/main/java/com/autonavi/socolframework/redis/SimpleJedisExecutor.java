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
        // the callback returns. A callback that throws still has its commands sent and their replies
        // dropped, so none is left for the connection's next command.
        Pipeline pipeCmd = jedis.pipelined();
        try {
            cb.execute(pipeCmd);
        } catch (RuntimeException e) {
            pipeCmd.sync();
            throw e;
        }
        return pipeCmd.syncAndReturnAll();
    }

    @Override
    public void execute(PipleCallbackNoResult cb) {
        Pipeline pipeCmd = jedis.pipelined();
        try {
            cb.execute(pipeCmd);
        } finally {
            pipeCmd.sync();
        }
    }

    @Override
    public List<Object> execute(TransactionCallback cb) {
        // Commands issued inside the callback are queued after MULTI and run together at exec. A
        // callback that throws has them discarded, so the connection leaves MULTI.
        Transaction txCmd = jedis.multi();
        try {
            cb.execute(txCmd);
        } catch (RuntimeException e) {
            txCmd.discard();
            throw e;
        }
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
