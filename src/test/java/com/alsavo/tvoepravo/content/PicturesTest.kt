/*
 * Checks that syncPictures fetches the expected images. These are ten category icons at s=32, each
 * of three articles at s=96 and s=60, and three segment pictures at s=96. The earlier taken call
 * discards the sync's requests, and the test waits for the stream to emit 1.
 */
package com.alsavo.tvoepravo.content

import com.alsavo.tvoepravo.*
import com.alsavo.tvoepravo.App
import com.alsavo.tvoepravo.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test

class PicturesTest : AppTest() {
    @Test
    fun syncPicturesPreloadsCategoryArticleAndSegmentPicturesFromTheServer() {
        sync()
        taken()
        var done = 0
        val d = App.syncManager.syncPictures().subscribe { done = it }
        waitFor { done == 1 }
        d.dispose()
        val images = taken().map { it.path }.filter { it.startsWith("/images/") }.toSet()
        val expected = (1..10).map { "/images/c$it.png?s=32" } + (1..3).flatMap { listOf("/images/a$it.png?s=96", "/images/a$it.png?s=60") } +
            listOf("/images/veterans.png?s=96", "/images/idp.png?s=96", "/images/consumers.png?s=96")
        assertEquals(expected.toSet(), images)
    }
}
