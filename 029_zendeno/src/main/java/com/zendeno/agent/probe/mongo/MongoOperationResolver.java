package com.zendeno.agent.probe.mongo;

import java.util.List;

/**
 * The constants are operation names. BULK_WRITE is upper case, while the find-and-modify names use
 * method-style camel case; matching against them is case sensitive.
 */
public interface MongoOperationResolver extends MongoResolver {
    String BULK_WRITE = "BULK_WRITE";
    String FIND_ONE_AND_UPDATE = "findOneAndUpdate";
    String FIND_ONE_AND_REPLACE = "findOneAndReplace";
    String FIND_ONE_AND_DELETE = "findOneAndDelete";

    /**
     * Every accessor takes the raw intercepted argument. Paired methods return either the raw
     * object or its rendered text.
     */
    String getOperationName(Object arg);

    List<?> getDocuments(Object arg);

    String summarizeDocuments(List<?> docs);

    String getCollectionName(Object arg);

    Object getFilter(Object arg);

    Object getUpdate(Object arg);

    Object getReplacement(Object arg);

    Object getOptions(Object arg);

    Object getSort(Object arg);

    String getFilterText(Object arg);

    String getUpdateText(Object arg);

    String getReplacementText(Object arg);

    Object getProjection(Object arg);

    String getHintText(Object arg);

    Object getHint(Object arg);

    String getSortText(Object arg);

    Object getCollation(Object arg);

    String getOptionsText(Object arg);

    String getWriteConcernText(Object arg);

    Object getWriteConcern(Object arg);

    String getCollationText(Object arg);

    Object getArrayFilters(Object arg);

    Object getLimit(Object arg);

    String getLimitText(Object arg);

    Object getSkip(Object arg);

    String getSkipText(Object arg);

    Object getBatchSize(Object arg);

    String getBatchSizeText(Object arg);

    String getOperationText(Object arg);

    Object getNewDocument(Object arg);

    Object getProjectionValue(Object arg);

    String getNewDocumentText(Object arg);

    String getFilterValueText(Object arg);

    String getDocumentText(Object arg);
}
