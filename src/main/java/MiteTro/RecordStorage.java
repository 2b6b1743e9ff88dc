/*
 * Wraps a single record store, and open must succeed before any other method is used. Each method
 * catches every exception and signals failure by its return value: -1 for the count, false on
 * save, and an empty string on read.
 */
package MiteTro;

import javax.microedition.rms.RecordStore;

public class RecordStorage {
  RecordStore store;

  public boolean open(String storageName){
    try {
      store = RecordStore.openRecordStore(storageName, true);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public int getRecordCount(){
      int recordcount = -1;
      try {
        recordcount = store.getNumRecords();
      } catch (Exception e) { }
      return recordcount;
  }

  public boolean saveRecord(String storageName, String data){
    byte[] rawdata = data.getBytes();
    try {
    store.addRecord(rawdata, 0, rawdata.length);
    } catch (Exception e) { return false; }
    return true;
  }

  public String readRecord(int nRecID) {
    String data = "";
    byte[] recData;
    try {
      // Reads the record whose id is one below getNextRecordID, which is the latest added while
      // that record still exists.
      recData = store.getRecord(store.getNextRecordID()-1);
          for(int i=0; i < recData.length ; i++){
            // Each byte becomes one char, so byte values above 127 sign-extend into chars from
            // U+FF80 upward.
            data = data+ (char)recData[i];
          }
    } catch (Exception e) { }
    return data;

  }




}
