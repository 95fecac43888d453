/*
 * Stand-in for the platform's event in which a plug-in names the fields it reads; the in-memory
 * store always hands out whole rows.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
