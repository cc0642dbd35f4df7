/*
 * Runs a data sync on a background scheduler, shows each emitted value on a progress bar, and then
 * moves on to the sections screen. Every exit route ends in gotoSectionsActivity: the skip button,
 * an emitted value of 7, or an error. That method finishes this activity inside withDelay. The
 * subscription is registered through add, so clearDisposables in onResume and onSkip can cancel
 * it.
 */
package com.alsavo.tvoepravo.views.splash

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast

import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.views.BaseActivity

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class LoadingActivity : BaseActivity() {

	companion object {

		fun getIntent(context: Context): Intent = Intent(context, LoadingActivity::class.java)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_loading)

		findViewById<Button>(R.id.btnCancel)
				.setOnClickListener { onSkip() }
	}

	private fun onSkip() {
		// Cancelling the sync first stops a later emission or error from starting a second
		// navigation.
		clearDisposables()
		gotoSectionsActivity()
	}

	override fun onResume() {
		super.onResume()

		// Clearing before sync stops a resume from starting a second sync alongside one that is
		// still running.
		clearDisposables()
		sync()
	}

	private fun sync() {
		val disposable = syncManager.sync()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe({
					showProgress(it)
					// Only the value 7 counts as completion; any other value just moves the bar.
					if (it == 7) onSuccessSync()
				}, {
					// On failure the user still reaches the sections screen, after a toast whose
					// text depends on cachedUpdatedAt.isFirst.
					onError(it)
					showFirstLoadMessageIfNeed()
					gotoSectionsActivity()
				})
		add(disposable)
	}

	private fun showFirstLoadMessageIfNeed() {
		if (syncManager.cachedUpdatedAt.isFirst) {
			Toast.makeText(this, R.string.toast_fail_first_load, Toast.LENGTH_SHORT).show()
			return
		}

		Toast.makeText(this, R.string.toast_fail_sync, Toast.LENGTH_SHORT).show()
	}

	private fun onSuccessSync() {
		// Records flagged with deletedAt are purged only after a completed sync, before the screen
		// is left.
		removeAllWithDeletedAt()
		gotoSectionsActivity()
	}

	private fun removeAllWithDeletedAt() {
		dataManager.removeCategoriesWithDeletedAt()
		dataManager.removePagesWithDeletedAt()
		dataManager.removeArticlesWithDeletedAt()
		dataManager.removeContactsWithDeletedAt()
		dataManager.removeFilesWithDeletedAt()
	}

	override fun gotoSectionsActivity() {
		withDelay(250L) {
			super.gotoSectionsActivity()
			finish()
		}
	}

	private fun showProgress(progress: Int) {
		val bar = findViewById<ProgressBar>(R.id.progressBar)
		bar.progress = progress
	}

	private fun showFailLoadMessage() {
		Toast.makeText(this, R.string.toast_fail_sync, Toast.LENGTH_SHORT).show()
	}
}
