/*
 * Receives a heap dump from the agent and places it at the path named in the header. Depending on
 * the count set while the base reader runs, the dump either arrives inline as chunks and is
 * written to a file, or arrives as a local file name and is moved. The resulting file, status and
 * error are fields of the chunk-reader base class. Each time a file is set, it is scheduled for
 * deletion.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.util.FileUtils;
import com.zendeno.core.client.ClientBase;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.util.io.DiscardOutputStream;
import com.zendeno.core.util.io.FileCopier;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class HeapDumpFileData extends AbstractChunkReader
{
	private String dumpPath;
	private final String dumpFormat;

	public HeapDumpFileData(ClientBase cb, AbstractChunkReader.ProgressListener progressListener)
	{
		super(cb, progressListener);
		// The format label comes only from the client options: PHD when that option is on,
		// otherwise HPROF.
		dumpFormat = cb.getOptions().isPhd() ? "PHD" : "HPROF";
	}

	@Override
	public void readFrom(AgentEvent event, int version) throws IOException
	{
		// The base reader runs readHeader first, which sets dumpPath, and sets the count that
		// chooses a branch below.
		super.readFrom(event, version);
		if (count == 1 || count == 3)
		{
			// the dump content follows in the stream
			long length = event.readLong();
			// Remains the sink if no file can be opened, so the chunks are still read through it.
			OutputStream os = new DiscardOutputStream();
			try
			{
				file = new File(dumpPath);
				try
				{
					OutputStream fileOs = new FileOutputStream(file);
					os = new BufferedOutputStream(fileOs);
				}
				catch (IOException e)
				{
					// The requested path could not be opened, so the dump goes to a temp file and
					// the status is marked recoverable. Only a failure here, too, reaches the
					// outer catch.
					file = File.createTempFile("jpro", ".hprof", AgentEnvironment.getTempDir());
					error = e;
					status = ReadStatus.LOCAL_RECOVERABLE;
					OutputStream fileOs = new FileOutputStream(file);
					os = new BufferedOutputStream(fileOs);
				}
				FileUtils.scheduleDelete(file);
			}
			catch (IOException e)
			{
				error = e;
				status = ReadStatus.LOCAL;
			}
			// Count 3 inflates the chunks and count 1 copies them. With inflating, the status is
			// promoted only when inflateChunks returns true.
			if (count == 3)
			{
				if (inflateChunks(length, event, os, ProgressState.TRANSFERRING_HEAP_DUMP))
				{
					// Only GENERAL is promoted. A LOCAL or LOCAL_RECOVERABLE status set above is
					// kept.
					if (status == ReadStatus.GENERAL)
						status = ReadStatus.OK;
				}
			}
			else
			{
				copyChunks(length, event, os, ProgressState.TRANSFERRING_HEAP_DUMP);
				if (status == ReadStatus.GENERAL)
					status = ReadStatus.OK;
			}
			os.close();
		}
		else if (count != 0)
		{
			// the dump was written to a file that is moved to the requested path
			String fileName = event.readUTF();
			file = new File(fileName);
			// An empty or missing file ends the read before the status is set to OK.
			if (!SnapshotWriter.hasContent(file))
			{
				System.err.println("cannot read temp file");
				return;
			}
			status = ReadStatus.OK;

			try
			{
				// The paths are compared in canonical form, so two different spellings of the same
				// file skip the move.
				File targetFile = new File(dumpPath).getCanonicalFile();
				File sourceFile = file.getCanonicalFile();
				if (!targetFile.equals(sourceFile))
				{
					targetFile.delete();
					// If the rename fails, for example across file systems, the file is copied
					// instead.
					if (!sourceFile.renameTo(targetFile))
					{
						FileCopier.copy(sourceFile, targetFile);
					}
				}
				// After the move, file points at the requested path. On an IOException it still
				// points at the source file.
				file = targetFile;
			}
			catch (IOException e)
			{
				error = e;
				status = ReadStatus.LOCAL_RECOVERABLE;
			}
			FileUtils.scheduleDelete(file);
		}
		if (error != null)
			error.printStackTrace();
	}

	public String getDumpPath()
	{
		return dumpPath;
	}

	@Override
	protected void readHeader(AgentEvent event, int version) throws IOException
	{
		dumpPath = event.readUTF();
	}

	@Override
	public boolean expectsResponse()
	{
		return false;
	}

	@Override
	public boolean isRequest()
	{
		return false;
	}

	public String getDumpFormat()
	{
		return dumpFormat;
	}
}
