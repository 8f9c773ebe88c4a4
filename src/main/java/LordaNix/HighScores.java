/*
 * Keeps a five-entry high score table in a record store, each record holding an int score followed
 * by a UTF name. The instance is also the RecordComparator, ordering records by their leading
 * score, and the RecordFilter, matching records whose name equals the static playerName. loadAll
 * reads the sorted records into the names and scores arrays, which hold defaults until then.
 * submit loads, merges one new entry into the arrays, clears the store and writes all five entries
 * back. Record store exceptions are caught and ignored throughout.
 */
package LordaNix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * This class implements a persistent high score system
 * using RMS for storage.
 */
public class HighScores implements RecordFilter , RecordComparator {
    
    /**
     * The RecordStore for score records.
     */
    private RecordStore recordStore = null;
    /**
     * Read by matches; while it is null, the filter accepts no record.
     */
    public static String playerName=null;
    /**
     * Defaults shown until stored records are read; kept in descending score order with index 0
     * highest.
     */
    public String names[] = {"Max","Maxima","Hans","Mary","Peter"};
    public int scores[] = { 1000,800,600,400,200};
public HighScores(){
    try {
            // true creates the store if absent; if opening fails, recordStore stays null.
            recordStore = RecordStore.openRecordStore("LordaNixHiscores", true);
            
        } catch (RecordStoreException e) {
        }
}

    public void clearRecords() {
        int id = 1;
        try {
            // A null filter and comparator enumerate every record in no set order; each one is
            // deleted by its id.
            RecordEnumeration recs = recordStore.enumerateRecords(null, null, false);
            while (recs.hasNextElement()) {
                id = recs.nextRecordId();
                recordStore.deleteRecord(id);
                id++;
            }
        } catch (RecordStoreException e) {
        }
    }

    


    /**
     * Add an entry to the high score table.
     *
     * <p>The record holds the score as an int
     * followed by the name of the player as a UTF string.</p>
     * @param score value
     * @param name string
     */
    public void addEntry(int score, String name) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            DataOutputStream out = new DataOutputStream(buffer);
            // writeInt gives four big-endian bytes and writeUTF gives a two-byte length followed
            // by modified UTF-8 bytes, the layout that compare, matches and the loaders read back.
            out.writeInt(score);
            out.writeUTF(name);
        } catch (IOException ignore) {
        }

        byte[] b = buffer.toByteArray();

        try {
            recordStore.addRecord(b, 0, b.length);
        } catch (RecordStoreException e) {
        }
    }

/**
     * Reads through the given records and counts those
     * with a non-empty name.
     *
     * @param recordEnum the records to read
     */
    private void scanRecords(RecordEnumeration recordEnum) {
        // The buffer is reused across records and replaced, with 40 spare bytes, only when a
        // record is larger; bytes left over past a record's end are never read.
        byte[] recData = new byte[100];
        int len;
        int count = 0;
        
        try {
            
            while (recordEnum.hasNextElement()) {
                int id = recordEnum.nextRecordId();
                
                len = recordStore.getRecordSize(id);
                
                if (len > recData.length) {
                    recData = new byte[len + 40];
                }
                
                recordStore.getRecord(id, recData, 0);
                ByteArrayInputStream bis = new ByteArrayInputStream(recData);
                DataInputStream in = new DataInputStream(bis);
                int sc = in.readInt();
                String nm = in.readUTF();
                
                if(!nm.equals(""))
                    count++;
            }
        } catch (Exception e) {
            
        }
    }

private void loadEntries(RecordEnumeration recordEnum) {
    // The enumeration runs in ascending score order, so the lowest record goes to slot 4 and each
    // higher one a slot above, leaving the arrays descending; records past the fifth are skipped.
    // Example: stored 200, 500 and 900 fill slots 4, 3 and 2, while slots 0 and 1 keep their
    // earlier values.
    int pos = 4;
        byte[] recData = new byte[100];
        int len;
        int count = 0;
        
        try {
            
            while (recordEnum.hasNextElement()) {
                int id = recordEnum.nextRecordId();
                
                len = recordStore.getRecordSize(id);
                
                if (len > recData.length) {
                    recData = new byte[len + 40];
                }
                
                recordStore.getRecord(id, recData, 0);
                ByteArrayInputStream bis = new ByteArrayInputStream(recData);
                DataInputStream in = new DataInputStream(bis);
                int sc = in.readInt();
                String nm = in.readUTF();
                
                if(pos >= 0){
                    scores[pos] = sc;
                    names[pos] = nm;
                    pos--;
                }
            }
        } catch (Exception e) {
            
        }
}

public void loadAll(){
    try {
            // No filter and this as the comparator, so every record comes back in ascending score
            // order.
            RecordEnumeration recs = recordStore.enumerateRecords(null,this,true);
            loadEntries(recs);
        } catch (RecordStoreException e) {
        }
}

    /**
     * Computes whether the name in a given record equals playerName.
     * @param candidate the record to test.
     * @return true if the record's name equals playerName.
     */
    public boolean matches(byte[] candidate)
    throws IllegalArgumentException {
        if (playerName == null) {
            return false;
        }
        
        ByteArrayInputStream bis = new ByteArrayInputStream(candidate);
        DataInputStream in = new DataInputStream(bis);
        
        String nm = null;
        try {
            int sc = in.readInt();
            // If the record is too short to read, nm stays null and the result is false.
            nm = in.readUTF();
        } catch(EOFException e){} catch(IOException e){};
        
        return (playerName.equals(nm));
    }
        
    /**
     * Refreshes names and scores the same way loadAll does and returns slot 4. With fewer than
     * five records, slot 4 holds the lowest stored score; with none, it keeps its earlier value.
     */
    public int getLowestScore(){
        int pos = 4;
        byte[] recData = new byte[100];
        int len;
        
        try {
            
            RecordEnumeration recordEnum = recordStore.enumerateRecords(null, this, true);
            
            while (recordEnum.hasNextElement()) {
                int id = recordEnum.nextRecordId();
                
                len = recordStore.getRecordSize(id);
                
                if (len > recData.length) {
                    recData = new byte[len + 40];
                }
                
                recordStore.getRecord(id, recData, 0);
                ByteArrayInputStream bis = new ByteArrayInputStream(recData);
                DataInputStream in = new DataInputStream(bis);
                int sc = in.readInt();
                String nm = in.readUTF();
                
                if(pos >= 0){
                    scores[pos] = sc;
                    names[pos] = nm;
                    pos--;
                }
            }
        } catch (Exception e) {
            
        }
        return scores[4];
    }
    
    /**
     * Orders records by their leading int alone, ascending, so names never affect the order. Any
     * value that could not be read stays 0.
     */
    public int compare(byte[] rec1, byte[] rec2){
        ByteArrayInputStream bis = new ByteArrayInputStream(rec1);
        DataInputStream in = new DataInputStream(bis);
        ByteArrayInputStream bis2 = new ByteArrayInputStream(rec2);
        DataInputStream in2 = new DataInputStream(bis2);
        int val1=0;
        int val2=0;
        
        try {
            val1 = in.readInt();
            val2 = in2.readInt();
        } catch(EOFException e){} catch(IOException e){}
        
        if(val1 < val2) return -1;
        else if(val1 > val2) return 1;
        else return 0;
    }
    
    public void submit(int score,String name){
        loadAll();
        // The new entry is carried down the descending list. At the first stored score strictly
        // below it, it takes that slot and the displaced entry is carried on, so the last entry
        // falls off. Example: the defaults with 700 give 1000, 800, 700, 600, 400, and 200 is
        // dropped. A score equal to a stored one lands after it, and a score of 200 or less
        // changes nothing.
        int tempSc1 = score;
        String tempNm1 = name;
        int tempSc2;
        String tempNm2;
        int[] tempScores = new int[5];
        String[] tempNames = new String[5];
        
        for(int i = 0 ; i< scores.length; i++){
            tempScores[i]=scores[i];
            tempNames[i]=names[i];
            if(scores[i] < tempSc1){
                
                tempScores[i] = tempSc1;
                tempNames[i] = tempNm1;
                tempSc2 = scores[i];
                tempNm2 = names[i];
                
                tempSc1=tempSc2;
                tempNm1=tempNm2;
            }
            // addEntry writes every name with writeUTF, so null names are replaced by "-----".
            if(tempNames[i] == null){
                tempNames[i] = "-----";
            }
        }
                
        // After the store is emptied, the five rows are rewritten, so the store holds only the
        // current table when every write succeeds.
        clearRecords();
        for(int i = 0 ; i< tempScores.length; i++){
            addEntry(tempScores[i],tempNames[i]);
        }
    }
    
    public void scanByName(String text){
        
        try {
            // this serves as both filter and comparator, so only records named playerName are
            // scanned, in ascending score order.
            RecordEnumeration recs = recordStore.enumerateRecords(this,this,true);
            scanRecords(recs);
        } catch (RecordStoreException e) {
        }
    }
}
