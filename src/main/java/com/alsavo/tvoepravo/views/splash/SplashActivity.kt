/*
 * Entry screen that calls initSegments with an empty list, stores any push payload from the launch
 * intent in dataManager.push, and then hands off to LoadingActivity.
 */
package com.alsavo.tvoepravo.views.splash

import android.os.Bundle
import android.widget.TextView

import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.data.models.Push
import com.alsavo.tvoepravo.views.BaseActivity

class SplashActivity : BaseActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_splash)
		onInit()

		findViewById<TextView>(R.id.tvVersion).text = "2.0.11"
		findViewById<TextView>(R.id.tvDateRelease).text = "10:27 28.04.2021"
	}

	private fun onInit() {
		dataManager.initSegments(listOf())
		setupPush()
		gotoLoadingActivity()
	}

	private fun setupPush() {
		intent?.let {
			val modelType = it.getStringExtra("model_type")
			val modelId = it.getStringExtra("id")
			val segmentId = it.getStringExtra("segment_id")

			// A Push is stored only when both model_type and id are non-blank; segment_id may
			// still be null.
			if (!modelType.isNullOrBlank() && !modelId.isNullOrBlank())
				dataManager.push = Push(modelType, modelId, segmentId)
		}
	}

	fun gotoLoadingActivity() {
		startActivity(LoadingActivity.getIntent(this))
		// Finishing here takes the splash off the back stack, so Back from the loading screen does
		// not return to it.
		finish()
	}
}
