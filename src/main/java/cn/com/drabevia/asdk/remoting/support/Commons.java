package cn.com.drabevia.asdk.remoting.support;

import com.google.protobuf.AnyProto;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;

public final class Commons {
    private Commons() {}
    public static void registerAllExtensions( ExtensionRegistryLite registry ) {}
    public static void registerAllExtensions( ExtensionRegistry registry ) { registerAllExtensions( (ExtensionRegistryLite) registry ); }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }
    static final Descriptors.Descriptor internal_static_cn_com_drabevia_asdk_remoting_support_Wrapper_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_cn_com_drabevia_asdk_remoting_support_Wrapper_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_cn_com_drabevia_asdk_remoting_support_WrapperList_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_cn_com_drabevia_asdk_remoting_support_WrapperList_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_cn_com_drabevia_asdk_remoting_support_WrapperMap_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_cn_com_drabevia_asdk_remoting_support_WrapperMap_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_cn_com_drabevia_asdk_remoting_support_WrapperMap_MapEntry_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_cn_com_drabevia_asdk_remoting_support_WrapperMap_MapEntry_fieldAccessorTable;
    private static Descriptors.FileDescriptor descriptor;
    static {
        String[] descriptorData={"\n\u001eresources/protos/Commons.proto\u0012\"cn.com.agree.asdk.remoting.support\u001a\u0019google/protobuf/any.proto\"/\n\u0007Wrapper\u0012$\n\u0006target\u0018\u0001 \u0001(\u000b2\u0014.google.protobuf.Any\"3\n\u000bWrapperList\u0012$\n\u0006target\u0018\u0001 \u0003(\u000b2\u0014.google.protobuf.Any\"\u00aa\u0001\n\nWrapperMap\u0012H\n\u0007entries\u0018\u0001 \u0003(\u000b27.cn.com.agree.asdk.remoting.support.WrapperMap.MapEntry\u001aR\n\bMapEntry\u0012!\n\u0003key\u0018\u0001 \u0001(\u000b2\u0014.google.protobuf.Any\u0012#\n\u0005value\u0018\u0002 \u0001(\u000b2\u0014.google.protobuf.AnyB\u0002P\u0001b\u0006proto3"};
        descriptor=Descriptors.FileDescriptor.internalBuildGeneratedFileFrom( descriptorData, new Descriptors.FileDescriptor[] { AnyProto.getDescriptor() } );
        internal_static_cn_com_drabevia_asdk_remoting_support_Wrapper_descriptor=getDescriptor().getMessageTypes().get( 0 );
        internal_static_cn_com_drabevia_asdk_remoting_support_Wrapper_fieldAccessorTable=new GeneratedMessageV3.FieldAccessorTable( internal_static_cn_com_drabevia_asdk_remoting_support_Wrapper_descriptor, new String[] { "Target" } );
        internal_static_cn_com_drabevia_asdk_remoting_support_WrapperList_descriptor=getDescriptor().getMessageTypes().get( 1 );
        internal_static_cn_com_drabevia_asdk_remoting_support_WrapperList_fieldAccessorTable=new GeneratedMessageV3.FieldAccessorTable( internal_static_cn_com_drabevia_asdk_remoting_support_WrapperList_descriptor, new String[] { "Target" } );
        internal_static_cn_com_drabevia_asdk_remoting_support_WrapperMap_descriptor=getDescriptor().getMessageTypes().get( 2 );
        internal_static_cn_com_drabevia_asdk_remoting_support_WrapperMap_fieldAccessorTable=new GeneratedMessageV3.FieldAccessorTable( internal_static_cn_com_drabevia_asdk_remoting_support_WrapperMap_descriptor, new String[] { "Entries" } );
        internal_static_cn_com_drabevia_asdk_remoting_support_WrapperMap_MapEntry_descriptor=internal_static_cn_com_drabevia_asdk_remoting_support_WrapperMap_descriptor.getNestedTypes().get( 0 );
        internal_static_cn_com_drabevia_asdk_remoting_support_WrapperMap_MapEntry_fieldAccessorTable=new GeneratedMessageV3.FieldAccessorTable( internal_static_cn_com_drabevia_asdk_remoting_support_WrapperMap_MapEntry_descriptor, new String[] { "Key", "Value" } );
        AnyProto.getDescriptor();
    }

}
