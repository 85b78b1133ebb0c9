/*
 * Exposes native access to named chart objects and wraps deletion and update with extra steps.
 * Deletion is announced to subscribers first, and updates are checked and then passed on together
 * with the object's binary data.
 */
package com.raldavo.serformance.terminal;

import android.content.Context;

import com.raldavo.serformance.types.ObjectInfo;
import com.raldavo.serformance.types.ObjectInfoLight;

import java.util.List;

public class TerminalObject extends TerminalNews
{
  public native boolean           objectsInfoGet(List<ObjectInfoLight> list);
  public native ObjectInfo        objectInfoGet(String name);
  public native ObjectInfo        objectDefaultGet(String name);
  public native int               objectSelected();
  public native boolean           objectSelect(int index);
  public native boolean           objectValidateName(String name);
  public native String            objectTapTest(float x, float y);
  private native boolean          internalObjectDelete(String name);
  private native boolean          objectUpdate(String name, ObjectInfo objectInfo, byte[] data);
  
  public TerminalObject(Context context)
  {
    super(context);
  }
  
  public boolean deleteObject(String name)
  {
    // Event 7000 carrying the name is published before the native delete, so listeners are told of
    // it whatever the delete returns.
    publish(7000, 0, 0, name);
    
    return(internalObjectDelete(name));
  }
  
  public boolean updateObject(String name, ObjectInfo objectInfo)
  {
    // A null or empty name or null info returns false without calling native code.
    if((name == null) || (name.isEmpty() == true) || (objectInfo == null)) return(false);
    
    return(objectUpdate(name, objectInfo, objectInfo.getBinaryData()));
  }
}
