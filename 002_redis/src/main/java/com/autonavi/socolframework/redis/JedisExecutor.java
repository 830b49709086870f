/*
 * Gives callers Redis access through callbacks. The caller passes a callback, and the
 * implementation hands it one view of a connection: key commands, a pipeline, a transaction,
 * multi-key commands or basic commands. Each view comes in a form that returns the callback's
 * value and a form that returns nothing.
 */
package com.autonavi.socolframework.redis;

import java.util.List;

import redis.clients.jedis.BasicCommands;
import redis.clients.jedis.JedisCommands;
import redis.clients.jedis.MultiKeyCommands;
import redis.clients.jedis.PipelineBase;
import redis.clients.jedis.Transaction;

public interface JedisExecutor {


    interface Callback<T> {
        T execute(JedisCommands jedisCmd);
    }

    interface CallbackNoResult {
        void execute(JedisCommands jedisCmd);
    }

    <T> T execute(Callback<T> callback);

    void execute(CallbackNoResult callback);


    interface PipelineCallback {
        void execute(PipelineBase pipeCmd);
    }

    interface PipleCallbackNoResult {
        void execute(PipelineBase pipeCmd);
    }

    /**
     * In SimpleJedisExecutor the list holds the pipelined replies in the order the callback issued
     * the commands.
     */
    List<Object> execute(PipelineCallback callback);

    void execute(PipleCallbackNoResult callback);


    interface TransactionCallback {
        void execute(Transaction txCmd);
    }

    /**
     * The list is the result of exec for the commands queued inside the callback.
     */
    List<Object> execute(TransactionCallback callback);


    interface MultiKeyCallback<T> {
        T execute(MultiKeyCommands multiKeyCmd);
    }

    <T> T execute(MultiKeyCallback<T> callback);

    interface MultiKeyCallbackNoResult {
        void execute(MultiKeyCommands multiKeyCmd);
    }

    void execute(MultiKeyCallbackNoResult callback);


    interface BasicCallback<T> {
        T execute(BasicCommands basicCmd);
    }

    <T> T execute(BasicCallback<T> callback);

    interface BasicCallbackNoResult {
        void execute(BasicCommands basicCmd);
    }

    void execute(BasicCallbackNoResult callback);
}
