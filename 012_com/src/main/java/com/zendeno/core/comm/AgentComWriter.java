package com.zendeno.core.comm;

import java.util.LinkedList;

/**
 * thread that writes queued commands to the connection
 */
public class AgentComWriter extends Thread {

    /** list of pending commands */
    private LinkedList<QueuedCommand> commandList = new LinkedList<>();

    /** the connection to which we write */
    private AgentCommunication connection;

    /** flag that indicates whether we shall go down */
    private boolean stopped = false;
    /**
     * Set by the writer thread once its loop is entered; awaitStart blocks until then.
     */
    private boolean started = false;
    
    /**
     * constructor, creates a new com writer for the given communication
     * @param con the communication to which this com writer writes
     */
    public AgentComWriter(AgentCommunication con) {
        super("_zendeno_AgentComWriter");
        connection = con;
    }
    
    /**
     * waits for queued commands and writes them to the
     * connection until this writer is stopped
     */
    public void run() {
        if (AgentCommunication.COMM_DEBUG) {
            System.out.println("clearing commandList with " + commandList.size() + "entries");
        }
        // Commands queued before the thread starts are discarded, so anything enqueued before run
        // begins is lost.
        commandList.clear();
        
        // writing loop
        while (! stopped) {
            QueuedCommand command;

            synchronized (this) {
                // notifyAll on every pass also releases threads blocked in awaitStart.
                started = true;
                notifyAll();
                
                if (commandList.size() == 0) {
                    if (AgentCommunication.COMM_DEBUG) {
                        System.out.println("waiting for commands");
                    }
                    
                    try {
                        // Spurious wakeups and interrupts are harmless, because the outer loop
                        // checks stopped and the list size again.
                        wait();
                    }
                    catch (InterruptedException ex) {
                    }
                }

                command = null;
            }
            
            // The size is read outside the lock, then checked again under it before removing, so a
            // concurrent change cannot cause removeFirst on an empty list.
            while (commandList.size() > 0) {
                synchronized (this) {
                    if (commandList.size() > 0) {
                        command = commandList.removeFirst();
                    }
                    if (command != null) {
                        if (AgentCommunication.COMM_DEBUG) {
                            System.out.println("sending command " + command);
                        }
                        
                        // The write happens while holding the lock, so addCommand and hasPending
                        // block for as long as it takes.
                        connection.writeCommand(command);
                    }
                }                
            }
        }
    }
    
    /**
     * stops this com writer, i.e. causes it to
     * terminate after processing all queued commands
     */
    synchronized void shutdown() {
        // The loop exits only after draining any commands already queued, because the drain loop
        // runs before stopped is checked again.
        stopped = true;
        notifyAll();
    }
    
    /**
     * add the given command to the command list
     */
    synchronized int addCommand(CommandType type, Streamable data) {
        // The id is assigned at enqueue time so the caller can match the later response to this
        // command.
        QueuedCommand qc = new QueuedCommand(type, data, connection.nextEventId());
        
        commandList.add(qc);
        
        if (AgentCommunication.COMM_DEBUG) {
           System.out.println("added command " + type + " to commandList, id " + qc.id); 
        }
        
        notifyAll();
        
        return qc.id;
    }
    
    synchronized void awaitStart() {
        // A single wait with no loop: a spurious wakeup or interrupt can return before the writer
        // has started.
        if (! started) {
            try {
                wait();
            }
            catch (InterruptedException ex) {
            }
        }
    }
    
    public synchronized boolean hasPending() {
        return commandList.size() > 0;
    }
    
    /**
     * small helper class to represent a command
     * that has been queued for writing.
     */
    static class QueuedCommand {
        CommandType type;
        Streamable data;
        int id;
        
        QueuedCommand(CommandType type, Streamable data, int id) {
            this.type = type;
            this.data = data;
            this.id = id;
        }
        
        public String toString() {
            return "command type: " + type + ", id: " + id;
        }
    }
}
