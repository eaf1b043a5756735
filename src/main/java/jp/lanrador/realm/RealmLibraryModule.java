/*
 * Realm library module that includes every model class of this library.
 */
package jp.lanrador.realm;

import io.realm.annotations.RealmModule;

@RealmModule(library = true, allClasses = true)
public class RealmLibraryModule {
}
