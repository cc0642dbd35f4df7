/*
 * Builds the profile menu screen, wiring each menu entry to a navigation action or to a share
 * chooser. The profile-info entry is clickable only when dataManager.loadLocalProfile() returns a
 * profile; otherwise the entry and its separator are hidden. Every other entry sets the same
 * target on both its LinearLayout and its TextView, so a tap on either leads to the same place.
 * gotoShare logs the share, turns the action_share HTML string into plain text and offers it
 * through a chooser.
 */
package com.alsavo.tvoepravo.views.profile

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.navigation.fragment.findNavController

import com.alsavo.tvoepravo.App
import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.views.BaseFragment

class Profile : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_profile, container, false)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A null result means there is no local profile to show, so the row and its separator are
        // removed from the layout with GONE instead of getting a listener.
        if (dataManager.loadLocalProfile() != null) {
            requireView().findViewById<LinearLayout>(R.id.llProfile).setOnClickListener {
                gotoProfileInfo()
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.llProfile).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.profileSeparator).visibility = View.GONE
        }

        requireView().findViewById<LinearLayout>(R.id.llFavorites).setOnClickListener {
            gotoFavorites()
        }

        requireView().findViewById<TextView>(R.id.tvFavorites).setOnClickListener {
            gotoFavorites()
        }

        requireView().findViewById<LinearLayout>(R.id.llAbout).setOnClickListener {
            gotoAbout()
        }
        requireView().findViewById<TextView>(R.id.tvAbout).setOnClickListener {
            gotoAbout()
        }

        requireView().findViewById<LinearLayout>(R.id.llFeedback).setOnClickListener {
            gotoFeedback()
        }
        requireView().findViewById<TextView>(R.id.tvFeedback).setOnClickListener {
            gotoFeedback()
        }

        requireView().findViewById<LinearLayout>(R.id.llLanguage).setOnClickListener {
            gotoSelectLanguage()
        }
        requireView().findViewById<TextView>(R.id.tvLanguage).setOnClickListener {
            gotoSelectLanguage()
        }

        requireView().findViewById<LinearLayout>(R.id.llShare).setOnClickListener {
            gotoShare()
        }
        requireView().findViewById<TextView>(R.id.tvShare).setOnClickListener {
            gotoShare()
        }

        // A single listener instance serves both the notifications row and its label, and it
        // behaves the same as the separate lambdas used for the entries above.
        val navigateListener = View.OnClickListener { gotoNotifications() }

        requireView().findViewById<LinearLayout>(R.id.llNotifications).setOnClickListener(navigateListener)
        requireView().findViewById<TextView>(R.id.tvNotifications).setOnClickListener(navigateListener)
    }

    /**
     * Each goto method navigates from the profile destination through this fragment's
     * NavController, using an action id from the navigation graph.
     */
    private fun gotoNotifications() {
        findNavController().navigate(R.id.action_profile_to_notifications)
    }

    private fun gotoSelectLanguage() {
        findNavController().navigate(R.id.action_profile_to_language)
    }

    private fun gotoFeedback() {
        findNavController().navigate(R.id.action_profile_to_feedbackSegmentPicker)
    }

    private fun gotoProfileInfo() {
        findNavController().navigate(R.id.action_profile_to_fragmentProfileInfo)
    }

    private fun gotoFavorites() {
        findNavController().navigate(R.id.action_profile_to_favorites)
    }

    private fun gotoAbout() {
        findNavController().navigate(R.id.action_profile_to_about)
    }

    /**
     * The share is logged before the intent is built, so the event is recorded even if the user
     * closes the chooser without picking an app.
     */
    fun gotoShare() {
        App.logAppShare()
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
        val htmlString: String = getString(R.string.action_share)
        // FROM_HTML_MODE_COMPACT is only available from API 24 (N), so older devices use the
        // single-argument fromHtml.
        val shareBody: Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(
                htmlString,
                Html.FROM_HTML_MODE_COMPACT
            )
        } else {
            Html.fromHtml(htmlString)
        }
        // toString drops the spans, so the shared text is plain with the markup removed, which
        // matches the text/plain type set above.
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody.toString())
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.send_email)))
    }
}
