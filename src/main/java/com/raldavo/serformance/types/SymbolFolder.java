package com.raldavo.serformance.types;

import java.util.ArrayList;
import java.util.List;

/*
 *  A symbols group with the symbols loaded into it, for the add-symbol list
 */

public class SymbolFolder {

    public final String name;
    public final int groupId;
    public final List<SymbolRecord> records = new ArrayList<>();

    private SymbolFolder(SymbolsGroupRecord group) {

        this.name = group.name;
        this.groupId = group.id;
    }

    public void addSymbol(SymbolRecord record) {
        records.add(record);
    }

    /**
     * One empty folder per group, in the groups' order. Symbols are loaded when a folder opens.
     */
    public static List<SymbolFolder> fromGroups(ArrayList<SymbolsGroupRecord> groups) {
        List<SymbolFolder> folders = new ArrayList<>(groups.size());
        for (SymbolsGroupRecord group : groups) {
            folders.add(new SymbolFolder(group));
        }
        return folders;
    }

    /**
     * Puts each found symbol into the group its path names ("Forex" or "Forex\EURUSD" both go to
     * the group "Forex"), and keeps only the folders that got a symbol.
     */
    public static List<SymbolFolder> fromSearchResults(ArrayList<SymbolsGroupRecord> groups, ArrayList<SymbolRecord> symbols) {
        List<SymbolFolder> folders = new ArrayList<>();
        for (SymbolsGroupRecord group : groups) {
            SymbolFolder folder = new SymbolFolder(group);
            for (SymbolRecord symbol : symbols) {
                if (symbol.path != null && (symbol.path.equals(group.name) || symbol.path.startsWith(group.name + "\\"))) {
                    folder.addSymbol(symbol);
                }
            }
            if (!folder.records.isEmpty()) {
                folders.add(folder);
            }
        }
        return folders;
    }
}
