/*
 * Answers whether an object is a JDBC connection, statement or prepared statement, and reads a
 * statement's connection or a connection's URL, through static methods that delegate to one shared
 * instance. That instance is picked once during class initialization. It is either the nested
 * subclass, which does the real java.sql casts and calls, or, if that cannot be created, the base
 * class, whose methods return false, null or an empty string.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.define.ClassDefiner;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

public class JdbcTypes {
   
   /**
    * Set during class initialization, so every static call sees the same implementation for the
    * life of the class.
    */
   private static JdbcTypes instance = createInstance();

   private static JdbcTypes createInstance() {
      String version = System.getProperty("java.version");
      try {
         // Versions reported as "1.x" create the subclass directly. Any other version loads it by
         // name through ClassDefiner, with the loader it returns for the platform, and creates it
         // reflectively.
         if (version.startsWith("1.")) {
            return new JdbcImpl();
         } else {
            Class jdbcImplClass = ClassDefiner.loadClassFromAgent(JdbcTypes.JdbcImpl.class.getName(), ClassDefiner.getPlatformClassLoader());
            // A null class falls through to the base fallback below.
            if (jdbcImplClass != null) {
               return (JdbcTypes) jdbcImplClass.newInstance();
            }
         }
      } catch (Throwable e) {
          // Any failure here, including reflective construction, is printed and leaves the base
          // instance, whose checks all return false.
          e.printStackTrace();
      }
      return new JdbcTypes();
   }

   public static boolean isConnection(Object object) {
      return instance.checkConnection(object);
   }

   public static boolean isStatement(Object object) {
      return instance.checkStatement(object);
   }

   public static boolean isPreparedStatement(Object object) {
      return instance.checkPreparedStatement(object);
   }

   public static Object getConnection2(Object stmt) throws Exception {
      return instance.unwrapConnection(stmt);
   }

   public static String getUrl(Object conn) throws Exception {
      return instance.readUrl(conn);
   }

   // ----------------- methods which are overridden in JdbcImpl
   protected boolean checkConnection(Object object) {
      return false;
   }

   protected boolean checkStatement(Object object) {
      return false;
   }

   protected boolean checkPreparedStatement(Object object) {
      return false;
   }

   protected Object unwrapConnection(Object stmt) throws Exception {
      return null;
   }

   protected String readUrl(Object conn) throws Exception{
      return "";
   }

   public static class JdbcImpl extends JdbcTypes {

      @Override
      protected boolean checkConnection(final Object object) {
         return object instanceof Connection;
      }

      @Override
      protected boolean checkStatement(final Object object) {
         return object instanceof Statement;
      }

      @Override
      protected boolean checkPreparedStatement(final Object object) {
         return object instanceof PreparedStatement;
      }

      @Override
      protected Object unwrapConnection(final Object stmt) throws Exception {
         // The argument must be a Statement, so callers check isStatement first; anything else
         // throws ClassCastException.
         return ((Statement) stmt).getConnection();
      }
      
      @Override
      protected String readUrl(final Object conn) throws Exception {
          return ((Connection)conn).getMetaData().getURL();
      }
   }
}
