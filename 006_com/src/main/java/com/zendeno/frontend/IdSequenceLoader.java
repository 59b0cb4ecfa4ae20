/*
 * Guava CacheLoader that gives each newly loaded key the next value of the application's shared
 * idCounter. The key's value is not used, so ids follow the order in which keys are first loaded.
 */
package com.zendeno.frontend;

import com.google.common.cache.CacheLoader;

class IdSequenceLoader extends CacheLoader
{
    final FrontendApplication application;
    
    IdSequenceLoader(FrontendApplication application)
    {
        super();
        this.application = application;
    }

    public Integer nextId(Long key) throws Exception
    {
        return application.idCounter.getAndIncrement();
    }

    @Override
    public Object load(Object key) throws Exception
    {
        // A key that is not a Long fails here with ClassCastException.
        return nextId((Long) key);
    }

}
