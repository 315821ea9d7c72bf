// Stand-in for androidx.databinding.DataBinderMapperImpl (data-binding compiler output for the app
// module, not served): the root mapper, which reaches the app's own mapper
// (com.belsatro.missuniverse.DataBinderMapperImpl) and, through it, those of the other modules.
package androidx.databinding;

class DataBinderMapperImpl extends MergedDataBinderMapper {

    DataBinderMapperImpl() {
        addMapper("com.belsatro.missuniverse.DataBinderMapperImpl");
    }
}
