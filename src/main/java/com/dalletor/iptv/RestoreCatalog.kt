/*
 * Opens the catalogue database, moves channels from the older store into it once, and returns the
 * database, any channels held in memory, and per-source counts. If opening throws an exception or
 * a linkage error, a diagnostic is recorded and the database is null.
 */
package com.dalletor.iptv

import android.content.SharedPreferences
import java.util.Locale

suspend fun restoreCatalog(activity: MainActivity,guard: SharedPreferences,savedSources: List<PlaylistSource>): Triple<CatalogDatabase?,List<MainActivity.Channel>,Map<String,Int>>{
            val opened=try{CatalogDatabase.open(activity,activity.prefs)}catch(error: Exception){
                val type=error::class.java.simpleName.uppercase(Locale.ROOT)
                Diagnostics.record(activity,"catalogue_engine_fallback",mapOf("type" to type))
                null
            }catch(error: LinkageError){
                Diagnostics.record(activity,"catalogue_engine_fallback",mapOf("type" to "NATIVE_LIBRARY"))
                null
            }
            val stored=when{
                // Nothing is loaded once migration is marked done or restoring is disabled in the
                // guard preferences.
                opened!=null&&opened.legacyMigrated()->emptyList()
                guard.getBoolean("restore_disabled",false)->emptyList()
                else->{
                    // commit writes synchronously, so the "restoring" flag is stored before
                    // loading starts and stays true if loading never finishes.
                    guard.edit().putBoolean("restoring",true).putString("restore_session",Diagnostics.session).commit()
                    CatalogStore.load(activity,savedSources).also{channels->
                        if(opened!=null){
                            savedSources.forEach{source->
                                channels.filter{it.sourceId==source.id}.takeIf(List<MainActivity.Channel>::isNotEmpty)?.let{opened.replaceSource(source,it)}
                            }
                            opened.markLegacyMigrated()
                        }
                    }.let{if(opened!=null)emptyList() else it}.also{
                        guard.edit().putBoolean("restoring",false).commit()
                    }
                }
            }
            // Counts are empty when no database opened.
            val counts=opened?.counts(savedSources).orEmpty()
            return Triple(opened,stored,counts)
        }
