/*
 * Builds the data layer by hand: a preferences helper, the Room database with its two migrations,
 * and the Retrofit services, all passed into one DataManager, from which a SyncManager is made.
 */
package com.alsavo.tvoepravo.data

import android.content.Context
import androidx.room.Room
import com.alsavo.tvoepravo.data.local.PrefHelper
import com.alsavo.tvoepravo.data.local.database.DataBase
import com.alsavo.tvoepravo.data.local.database.migrations.Migration57to58
import com.alsavo.tvoepravo.data.local.database.migrations.Migration58to59
import com.alsavo.tvoepravo.data.remote.HelpDeskApi
import com.alsavo.tvoepravo.data.remote.ServerApi

object DataModule {

    /**
     * Screens read the DAOs on the main thread, so main-thread queries are allowed.
     */
    fun provideDataManager(context: Context): DataManager {
        val prefHelper = PrefHelper(context)
        val db = Room.databaseBuilder(context, DataBase::class.java, "tvoepravo.db")
            .addMigrations(Migration57to58(), Migration58to59())
            .allowMainThreadQueries()
            .build()
        // The profile is read once, before the services are created, so a token saved later
        // reaches them only when provideDataManager runs again. The help-desk API exists only when
        // the profile has a help-desk token; otherwise DataManager receives null.
        val profile = prefHelper.getProfile()
        val serverApi = RetrofitModule.provideServerRetrofit(context, profile?.api_token)
            .create(ServerApi::class.java)
        val helpDeskApi = profile?.helpdesk_token?.let {
            RetrofitModule.provideHelpDeskRetrofit(context, it).create(HelpDeskApi::class.java)
        }
        return DataManager(serverApi, helpDeskApi, prefHelper, db)
    }

    fun provideSyncManager(dataManager: DataManager) = SyncManager(dataManager)
}
