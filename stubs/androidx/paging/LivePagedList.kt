// Stand-in for paging-runtime-ktx 2.x (androidx.paging.toLiveData), which no registry serves:
// hands on to paging-runtime's LivePagedListBuilder. Only the called form (page size) is here.
package androidx.paging

import androidx.lifecycle.LiveData

fun <Key, Value> DataSource.Factory<Key, Value>.toLiveData(pageSize: Int): LiveData<PagedList<Value>> =
    LivePagedListBuilder(this, pageSize).build()
