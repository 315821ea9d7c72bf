#!/usr/bin/env perl
# Rewrites AAR resources that Debian's aapt v1 (with the API-29 framework-res) cannot read:
# <id> tags, aapt2-only <macro>s, format= on android: attrs, fraction dimens, android:lStar.
use strict; use warnings; use File::Find;
my @files;
find(sub { push @files, $File::Find::name if /\.xml$/ }, @ARGV);
my %macro;
for my $f (@files) {
  open my $in, '<', $f or die $!; local $/; my $t = <$in>; close $in;
  while ($t =~ /<macro\s+name="([^"]+)"\s*>\s*([^<]*?)\s*<\/macro>/g) { $macro{$1} = $2 }
}
for (1 .. 5) { for my $k (keys %macro) { $macro{$k} =~ s/\@macro\/([\w.]+)/exists $macro{$1} ? $macro{$1} : "\@macro\/$1"/ge } }
for my $f (@files) {
  open my $in, '<', $f or die $!; local $/; my $t = <$in>; close $in;
  my $o = $t;
  $t =~ s/<id\s+name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
  $t =~ s/<macro\s+name="[^"]+"\s*>[^<]*<\/macro>\s*//g;
  $t =~ s/\@macro\/([\w.]+)/$macro{$1} \/\/ "\@macro\/$1"/ge;
  $t =~ s/(<attr\s+name="android:[^"]+")\s+format="[^"]*"/$1/g;
  $t =~ s/<attr\s+format="[^"]*"\s+(name="android:[^"]+")/<attr $1/g;
  $t =~ s/<dimen\s+name="([^"]+)"\s*>([^<]*%)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g;
  $t =~ s/<attr\s+name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g;
  $t =~ s/\s+android:lStar="[^"]*"//g;
  if ($t ne $o) { open my $out, '>', $f or die $!; print $out $t; close $out }
}
