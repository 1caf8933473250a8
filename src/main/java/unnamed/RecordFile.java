/*
 * Stores small values in a MIDP record store, one value per record, with caller index n at record
 * ID n + 1 because record IDs start at 1. Reads copy into a shared 1024-byte buffer and report
 * failure through a flag, so failed or empty reads yield false or 0. Store exceptions are
 * swallowed, so failed writes and opens go unreported; isOpen shows whether a store is held.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordFile
{
	private RecordStore store;
	private boolean failed;
	private byte[] buffer;
	private byte[] emptyRecord;
		
	public static final RecordFile openStore(String name, boolean create)
	{
		return new RecordFile(name, create);
	}
	
	public static final boolean deleteStore(String name)
	{
		boolean ok = true;
		
		try {
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreNotFoundException e) {
			// False when the store does not exist or cannot be deleted.
			ok = false;
		} catch (RecordStoreException e) {
			ok = false;
		}
		
		return ok;
	}
	
	private RecordFile(String name, boolean create)
	{
		this.buffer = new byte[1024];
		this.emptyRecord = new byte[]{45};
		this.tryOpen(name, create);
	}
	
	private void tryOpen(String name, boolean create)
	{
		this.store = null;

		try
		{
			this.store = RecordStore.openRecordStore(name, create);
		}
		catch (RecordStoreFullException e)
		{
		}
		catch (RecordStoreNotFoundException e)
		{
		}
		catch (RecordStoreException e)
		{
		}
	}
	
	public final boolean closeStore()
	{
		boolean ok = true;
		
		try {
			this.store.closeRecordStore();
			this.store = null;
		} catch (RecordStoreNotOpenException e) {
			ok = false;
		} catch (RecordStoreException e) {
			ok = false;
		}
		
		return ok;
	}
	
	public final boolean isOpen()
	{
		if (this.store != null) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Adds a zero-length record only when the next record ID is index + 1, the ID this index maps
	 * to. With records 1 to 3, index 3 adds record 4, while index 5 adds nothing, so slots are
	 * created when called in ascending order from 0.
	 */
	public final void appendEmptyRecord(int index, int ignored)
	{
		try
		{
			this.store.getNextRecordID();
			
			if (this.store.getNextRecordID() - 1 == index) {
				this.store.addRecord(this.emptyRecord, 0, 0);
			}
		}
		catch (RecordStoreNotOpenException e)
		{
		}
		catch (RecordStoreException e)
		{
		}
	}
	
	public final boolean readBoolean(int index)
	{
		this.readRecord(index, this.buffer, 0);
		
		if (this.failed) {
			return false;
		}
		
		// Only a stored byte of 1 reads as true.
		if (this.buffer[0] == 1) {
			return true;
		}
		
		return false;
	}
	
	public final void writeBoolean(int index, boolean value)
	{
		this.buffer[0] = value ? (byte)1 : (byte)0;
		
		this.writeRecord(index, this.buffer, 0, 1);
	}
	
	public final byte readByte(int index)
	{
		this.readRecord(index, this.buffer, 0);
		
		if (this.failed) {
			return 0;
		}
		
		return this.buffer[0];
	}
	
	public final void writeByte(int index, byte value)
	{
		this.buffer[0] = value;
		
		this.writeRecord(index, this.buffer, 0, 1);
	}
	
	private int readRecord(int index, byte[] buffer, int offset)
	{
		index++;
		int size = 0;
		failed = false;
		
		try {
			// A record larger than the buffer raises ArrayIndexOutOfBoundsException and counts as
			// a failure.
			size = this.store.getRecord(index, buffer, offset);
		} catch (RecordStoreNotOpenException ex) {
			failed = true;
		} catch (InvalidRecordIDException ex) {
			failed = true;
		} catch (RecordStoreException ex) {
			failed = true;
		} catch (ArrayIndexOutOfBoundsException ex) {
			failed = true;
		}
		
		if (size == 0) {
			failed = true; // an empty record holds no value
		}
		
		return size;
	}
	
	private void writeRecord(int index, byte[] data, int offset, int length)
	{
		index++;
		
		try
		{
			this.store.setRecord(index, data, offset, length);
		}
		catch (RecordStoreNotOpenException ex)
		{
		}
		catch (InvalidRecordIDException ex)
		{
		}
		catch (RecordStoreFullException ex)
		{
		}
		catch (SecurityException ex)
		{
		}
		catch (RecordStoreException ex)
		{
		}
	}
}
