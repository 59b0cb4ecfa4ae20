package com.zendeno.core.metrics2;

import com.zendeno.core.mapping.ObfuscatorType;

import java.io.File;
import java.util.Map;

public class DeobfuscationOptions
{
    private static final String OBFUSCATOR_TYPE_KEY = "obfuscatorType";

    private static final String MAPPING_FILE_KEY = "mappingFile";

    private ObfuscatorType obfuscatorType;

    private File mappingFile;

    public static DeobfuscationOptions fromMap( Map<String, String> metaDataProperties )
    {
        final ObfuscatorType obfuscatorType = ObfuscatorType.fromName(metaDataProperties.get(OBFUSCATOR_TYPE_KEY));
        if ((obfuscatorType == null) || (obfuscatorType == ObfuscatorType.NONE)) return null;

        // Once a real type is found, the map must also hold a mapping file path, because File
        // throws NullPointerException on a null path.
        final File mappingFile = new File(metaDataProperties.get(MAPPING_FILE_KEY));
        return new DeobfuscationOptions( obfuscatorType, mappingFile );
    }

    public DeobfuscationOptions(ObfuscatorType obfuscatorType, File mappingFile)
    {
        this.obfuscatorType = obfuscatorType;
        this.mappingFile = mappingFile;
    }

    public ObfuscatorType getObfuscatorType()
    {
        return obfuscatorType;
    }

    public File getMappingFile()
    {
        return mappingFile;
    }

    @Override
    public String toString()
    {
        return "DeobfuscationOptions{" +
            "obfuscatorType=" + obfuscatorType +
            ", mappingFile=" + mappingFile +
            '}';
    }

    public void toMap( Map<String, String> metaDataProperties )
    {
        metaDataProperties.put(OBFUSCATOR_TYPE_KEY, obfuscatorType.getName());
        if ( mappingFile != null )
            metaDataProperties.put( MAPPING_FILE_KEY, mappingFile.getPath() );
    }
}
