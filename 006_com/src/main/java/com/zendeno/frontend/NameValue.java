package com.zendeno.frontend;

/**
 * Plain holder that pairs a string key with a string value.
 */
class NameValue
{
    String key;
    String value;
    
    NameValue(String key, String value) 
    {
        this.key = key;
        this.value = value;
    }
}
